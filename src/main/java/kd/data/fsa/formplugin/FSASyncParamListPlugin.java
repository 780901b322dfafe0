/*
 * Backs the sync parameter list ("fsa_syncparam") by intercepting its operations in
 * beforeDoOperation. "new" is cancelled and replaced by a modal data source type form.
 * "excutefetch" and "import_offlinedata" check permission and require one enabled row before
 * opening a fetch task form or the import wizard. A delete is split across two calls:
 * beforeDoOperation stores the table numbers of the selected rows in the page cache, and
 * afterDoOperation reads that entry for the rows that were deleted and removes their generated
 * entity and data versions.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.utils.CustomizedDynamicFormBuilderUtil;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSADataversionUtils;

/**
 * Description :数据夹-取数参数
 */
public class FSASyncParamListPlugin extends AbstractListPlugin {
    /**
     * Page cache key of the table numbers read before a delete, by sync parameter id.
     */
    private static final String PAGE_CACHE_TABLE_MAP = "deletetablemap";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("excutefetch","import_offlinedata");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only FormOperate sources are handled; other sources pass through with the operation
        // untouched.
        if (source instanceof FormOperate) {
            IFormView view = this.getView();
            String operateKey = ((FormOperate) source).getOperateKey();
            switch (operateKey){
                case "new":
                    // Cancelling the standard operation stops the default new bill, so the modal
                    // type chooser is the only thing that opens.
                    args.setCancel(true);
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    formShow.setFormId("fsa_choosedatasrctype");
                    view.showForm(formShow);
                    break;
                case "delete":
                    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                    // The table numbers are read while the rows exist; afterDoOperation removes the
                    // generated entity and data versions of the rows the delete removed.
                    Map<Long, String> tableMap = new HashMap<>();
                    for (ListSelectedRow row : listSelectedData) {
                        Long rowId = (Long) row.getPrimaryKeyValue();
                        // Referenced rows get no map entry, so afterDoOperation finds null for
                        // them and deleteTableIfExist does nothing even if their delete succeeds.
                        if (!BaseDataRefrenceHelper.isRefrenced("fsa_syncparam",rowId)) {
                            // Only tablenumber and tablename are loaded; a null result, for a row
                            // that is already gone, also leaves no entry.
                            DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(rowId, "fsa_syncparam", "tablenumber,tablename");
                            if (syncParam != null) {
                                tableMap.put(rowId, syncParam.getString("tablenumber"));
                            }
                        }

                    }
                    // The page cache holds strings, so the map is stored as JSON. Its Long keys
                    // become JSON strings, and afterDoOperation parses them back with a Map<Long,
                    // String> type reference.
                    getPageCache().put(PAGE_CACHE_TABLE_MAP, JSON.toJSONString(tableMap));
                    break;

                case "excutefetch":
                case "import_offlinedata":
                    //数据夹-取数
                    //判断授权并提示
                    if(!FSAPermissionUtil.hasSpecificPerm(view,"fsa_syncparam","excutefetch".equalsIgnoreCase(operateKey)?"2/F11GP8ZICX":"2/F3/SJEW21/")){
                        return;
                    }
                    //校验单条记录
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    // billVerification shows its own tip on failure, except when rows is null.
                    if(!billVerification(view, rows)) {
                        break;
                    }
                    // Verification has passed, so exactly one row is selected and row 0 is the
                    // chosen parameter.
                    Long id = (Long) rows.get(0).getPrimaryKeyValue();
                    FormShowParameter fetchFormShow = new FormShowParameter();
                    fetchFormShow.getOpenStyle().setShowType(ShowType.Modal);
                    fetchFormShow.getCustomParams().put("syncparam_id",id);
                    QFilter paramIdFilter = new QFilter("id", QCP.equals,id);
                    // The row is queried again for its collection and source type, since it may
                    // have been removed after the list was loaded.
                    DynamicObject syncParam = QueryServiceHelper.queryOne("fsa_syncparam", "datacollection,datasrctype", paramIdFilter.toArray());
                    if(syncParam == null) {
                        view.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新","FSASyncParamListPlugin_3", "data-fsa-formplugin"));
                        return;
                    }
                    Long collectionId = syncParam.getLong("datacollection");
                    if ("excutefetch".equalsIgnoreCase(operateKey)) {
                        //取数处理只针对 fileParamSource 和 bcmParamSource
                        String dataSrcType = syncParam.getString("datasrctype");
                        // For file sources, the collection's "fileUpload" entry holds the uploaded
                        // file description as JSON, and the sheet is re-read from it. A null
                        // result means the file can no longer be read, so the import wizard opens
                        // with the collection id for a new upload.
                        if ("fileParamSource".equalsIgnoreCase(dataSrcType)) {
                            Map<String, Object> configMap = FSADataCollectionHelper.getSrcParamFromCol(collectionId);
                            if(configMap==null||configMap.isEmpty()) {
                                // A missing or empty collection config opens no form and shows no
                                // tip.
                                break;
                            }
                            FSAFileInfoModel fileInfo = JSON.parseObject((String) configMap.get("fileUpload"), new TypeReference<FSAFileInfoModel>(){});
                            fileInfo = FSAFileReaderFactory.getFileReader(fileInfo.getFileName()).getFileInfoOnSheet(fileInfo,fileInfo.getSheetName(),fileInfo.getTitleRow(),fileInfo.getPreviewRow());
                            if(fileInfo == null) {
                                view.showTipNotification(ResManager.loadKDString("文件已过期，请在导航指引中重新上传文件","FSASyncParamListPlugin_2", "data-fsa-formplugin"));
                                fetchFormShow.getCustomParams().put("datacollection",collectionId);
                                fetchFormShow.setFormId("fsa_data_import_wizard");
                            }else {
                                fetchFormShow.setFormId("fsa_syncparamtask");
                            }
                            view.showForm(fetchFormShow);
                        }else if ("bcmParamSource".equalsIgnoreCase(dataSrcType)) {
                            fetchFormShow.setFormId("fsa_syncparamtask");
                            view.showForm(fetchFormShow);
                        }
                    } else {
                        // "import_offlinedata" always opens the import wizard for the row's data
                        // collection.
                        fetchFormShow.getCustomParams().put("datacollection",collectionId);
                        fetchFormShow.setFormId("fsa_data_import_wizard");
                        view.showForm(fetchFormShow);
                    }
                    break;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Cleanup runs only for a delete that returned a result.
        if ("delete".equalsIgnoreCase(args.getOperateKey()) && operationResult != null) {
            // 删除成功的记录才删除生成的实体和数据版本
            Map<Long, String> tableMap = JSON.parseObject(getPageCache().get(PAGE_CACHE_TABLE_MAP),
                    new TypeReference<Map<Long, String>>(){});
            // The entry is removed at once, so a later delete cannot reuse a stale map.
            getPageCache().remove(PAGE_CACHE_TABLE_MAP);
            // Only successful primary keys are used, so rows whose delete failed keep their
            // entity. Example: ids 1, 2 and 3 are selected and 2 is referenced, giving the map
            // {1:T1, 3:T3}; if 1 and 3 are deleted, the entities for T1 and T3 are removed. Keys
            // go through toString and parseLong because their runtime type is not fixed.
            for (Object pk : operationResult.getSuccessPkIds()) {
                Long syncParamId = Long.parseLong(pk.toString());
                deleteTableIfExist(syncParamId, tableMap.get(syncParamId));
            }
        }
    }

    /**
     * 校验是否只选中一条已启用的记录
     */
    private boolean billVerification(IFormView view,ListSelectedRowCollection rows) {
        // A null collection returns false with no message.
        if (rows== null) {
            return false;
        }
        // Zero rows, or two or more, fail with a single-record tip.
        if(1 != rows.size()){
            view.showTipNotification(ResManager.loadKDString("请选择单条记录","FSASyncParamListPlugin_0", "data-fsa-formplugin"));
            return false;
        }else {
            Long id = (Long) rows.get(0).getPrimaryKeyValue();
            //判断数据参数是否被禁用
            QFilter filter = new QFilter("id", QCP.equals,id).and("enable",QCP.equals,"1");
            if(!QueryServiceHelper.exists("fsa_syncparam",filter.toArray())){
                view.showTipNotification(ResManager.loadKDString("该数据参数已被禁用，请先启用","FSASyncParamListPlugin_1", "data-fsa-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * An empty table number does nothing. Otherwise the entity name is built from it, and only if
     * metadata has that number are the form and then the parameter's data versions deleted.
     */
    private void deleteTableIfExist(Long syncParamId, String tableNumber) {
        if (StringUtils.isNotEmpty(tableNumber)) {
            String entity = FSACommonConstant.buildEntityName(tableNumber);
            if (MetadataDao.checkNumber(entity)) {
                //有实体就删除实体
                CustomizedDynamicFormBuilderUtil.deleteForm(entity, false);
                FSADataversionUtils.deleteWithParamId(Collections.singleton(syncParamId));
            }
        }
    }

}
