/*
 * Prepares and submits a data sync task for the sync parameter record whose id arrives as the
 * form's custom param "syncparam_id". When the form opens, it loads that record and fills in the
 * target table name and number, deriving them when none is stored. For the BCM source type it also
 * copies the REQUIRED dimension filters into the dimension entry. The toolbar add button opens a
 * member picker for the selected dimension, and the picker callback merges the chosen members into
 * the sub-entry with no duplicates by long number. The OK button checks the table and filters,
 * creates a task log, creates the table if needed, then builds and submits a file import or BCM
 * task, marking the log failed on error.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.FSAWorkTaskFactory;
import kd.data.fsa.engine.task.FSAWorkTaskMeta;
import kd.data.fsa.model.file.FSAFieldMappingModel;
import kd.data.fsa.model.file.FSAFieldMappingWithTimePatternModel;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.model.sync.FSADataSyncTaskDimFilterModel;
import kd.data.fsa.model.sync.FSADataSyncTaskMemberModel;
import kd.data.fsa.model.sync.FSADataSyncTaskParamModel;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;
import kd.data.fsa.utils.FSATableUtil;

public class FSASyncParamTaskFormPlugin extends AbstractFormPlugin
{
    /**
     * Used only by isExistEntity, which logs and swallows metadata lookup failures.
     */
    private static Log logger = LogFactory.getLog(FSASyncParamTaskFormPlugin.class);

    /**
     * Shared FSA distributed cache; createBcmSyncTask writes a "cacheMeta" entry joining the
     * parameter id, model number and task id with "&&&".
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    private static final String FIELD_DIMNAME = "dimname";

    private static final String FIELD_DIMNUMBER = "dimnumber";

    private static final String FIELD_FILTERMODE = "filtermode";

    private static final String FIELD_MEMBERNAME = "membername";

    private static final String FIELD_MEMBERNUMBER = "membernumber";

    /**
     * Source dimension number of a row; passed as the source number to the member picker and to
     * full-hierarchy loading.
     */
    private static final String FIELD_OLDDIMNUMBER = "olddimnumber";

    /**
     * Dimension rows; each row owns its own set of subentryentity member rows, which is why
     * validateFilter switches the current row before counting members.
     */
    private static final String FIELD_ENTRYENTITY = "entryentity";

    private static final String FIELD_SUBENTRYENTITY = "subentryentity";

    private static final String FIELD_DATASRCTYPE = "datasrctype";

    private static final String FIELD_VERSION = "version";

    private static final String FIELD_TABLENAME = "tablename";

    private static final String FIELD_TABLENUMBER = "tablenumber";

    private static final String BTN_OK = "btnok";

    /**
     * Action id that ties the picker opened in showMemberForm to the handling in closedCallBack.
     */
    private static final String ACTION_MEMBER = "actionMember";

    @Override
    public void registerListener(EventObject e)
    {
        // Toolbar items are routed to itemClick and the OK button to click.
        this.addItemClickListeners("filtertoolbar");
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        IFormView view = getView();
        // Add/delete start disabled so they stay off when there is no sync parameter id or no
        // REQUIRED dimension to filter.
        view.setEnable(Boolean.FALSE, "bar_add", "bar_delete");

        Long id = getSyncParamId();
        if (hasSyncParam(id))
        {
            DynamicObject syncParam = BusinessDataServiceHelper.loadSingleFromCache(id, "fsa_syncparam");
            IDataModel dataModel = getModel();
            String dataSrcType = syncParam.getString("datasrctype");
            dataModel.setValue(FIELD_DATASRCTYPE, dataSrcType);
            dataModel.setValue("sycnparam", syncParam.getString("name"));

            String tableName = syncParam.getString(FIELD_TABLENAME);
            String tableNumber = syncParam.getString(FIELD_TABLENUMBER);
            // Stays true unless a stored table number already has an existing entity, in which
            // case table name, number and the full-hierarchy flag are locked so an existing table
            // cannot be retargeted.
            boolean isEnable = true;
            if (StringUtils.isEmpty(tableNumber))
            {
                DynamicObject dataCollection = syncParam.getDynamicObject("datacollection");
                // With no stored table number, both values are derived, e.g. collection number
                // "GL" and parameter number "P01" give table number "gl_p01"; the name joins the
                // two names with "_" without lowercasing.
                tableNumber = dataCollection.getString("number").toLowerCase() + "_"
                        + syncParam.getString("number").toLowerCase();
                tableName = dataCollection.getString("name") + "_" + syncParam.getString("name");
            }
            else
            {
                if (isExistEntity(tableNumber))
                {
                    isEnable = false;
                }
            }
            dataModel.setValue(FIELD_TABLENAME, tableName);
            dataModel.setValue(FIELD_TABLENUMBER, tableNumber);
            view.setEnable(isEnable, FIELD_TABLENAME, FIELD_TABLENUMBER);

            Boolean filtertoolbarShow = false;
            // BCM多维存储参数类型的过滤条件从参数带入
            if ("bcmParamSource".equalsIgnoreCase(dataSrcType))
            {
                DynamicObjectCollection cols = syncParam.getDynamicObjectCollection("dimentry");
                if (!(cols == null || cols.isEmpty()))
                {
                    for (DynamicObject dob : cols)
                    {
                        String filterMode = dob.getString(FIELD_FILTERMODE);
                        // Only REQUIRED-mode dimensions get a row; any other mode is skipped and
                        // leaves the add button disabled unless another dimension qualifies.
                        if (!FSAFilterModeEnum.REQUIRED.getCodeString().equals(filterMode))
                        {
                            continue;
                        }
                        filtertoolbarShow = true;

                        // createNewEntryRow returns the new row's index, which the following
                        // setValue calls target.
                        int rowIndex = dataModel.createNewEntryRow(FIELD_ENTRYENTITY);
                        dataModel.setValue(FIELD_DIMNAME, dob.get(FIELD_DIMNAME), rowIndex);
                        dataModel.setValue(FIELD_DIMNUMBER, dob.get(FIELD_DIMNUMBER), rowIndex);
                        dataModel.setValue(FIELD_OLDDIMNUMBER, dob.get(FIELD_OLDDIMNUMBER), rowIndex);
                        dataModel.setValue(FIELD_FILTERMODE, filterMode, rowIndex);
                        dataModel.setValue("load_compete_member", dob.get("load_compete_member"), rowIndex);
                    }
                    int entryRowCount = dataModel.getEntryRowCount(FIELD_ENTRYENTITY);
                    // Applies the same lock as the table fields to every copied row's
                    // full-hierarchy flag.
                    for (int i = 0; i < entryRowCount; i++)
                    {
                        view.setEnable(isEnable, i, "load_compete_member");
                    }
                    AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
                    // Selects the first dimension so the add button has a current row to open the
                    // picker for.
                    model.setEntryCurrentRowIndex(FIELD_ENTRYENTITY, 0, true);
                }

                if (filtertoolbarShow)
                {
                    view.setEnable(filtertoolbarShow, "bar_add", "bar_delete");
                }
            }
            else
            {
                view.setEnable(Boolean.FALSE, "bar_add", "bar_delete");
            }

            // Version stamp read back as a Long in click and passed to the task log, the task meta
            // and the parent form.
            dataModel.setValue(FIELD_VERSION, FSADataversionUtils.getVersionToDateLong());
        }
    }

    /**
     * Returns null when the param is absent; a value that is not a decimal long makes
     * Long.parseLong throw NumberFormatException.
     */
    private Long getSyncParamId()
    {
        Object paramId = getView().getFormShowParameter().getCustomParam("syncparam_id");
        Long result = null;
        if (paramId != null)
        {
            result = Long.parseLong(String.valueOf(paramId));
        }
        return result;
    }

    /**
     * Only positive ids count as a real sync parameter; null, zero and negatives all mean none.
     */
    private boolean hasSyncParam(Long id)
    {
        return id != null && id.compareTo(Long.parseLong("0")) > 0;
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        String itemKey = evt.getItemKey();
        if ("bar_add".equals(itemKey))
        {
            IDataModel model = getModel();
            IFormView view = getView();
            String dataSrcType = (String)model.getValue(FIELD_DATASRCTYPE);

            // 文件类型参数类型不支持过滤添加
            if ("fileParamSource".equalsIgnoreCase(dataSrcType))
            {
                view.showTipNotification(ResManager.loadKDString("数据源类型是“离线文件导入”，不允许添加过滤条件",
                    "FSASyncParamFormPlugin_12", "data-fsa-formplugin"));
                return;
            }

            int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
            int rowCount = model.getEntryRowCount(FIELD_ENTRYENTITY);
            // The picker needs both a non-empty dimension entry and a selected row; otherwise the
            // user is asked to choose a dimension.
            if (rowCount > 0 && rowIndex >= 0)
            {
                showMemberForm(rowIndex);
            }
            else
            {

                view.showErrorNotification(ResManager.loadKDString("请选择维度", "FSASyncParamTaskFormPlugin_0",
                    "data-fsa-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt)
    {
        Control control = (Control)evt.getSource();
        IDataModel model = getModel();
        // Short-circuit order matters: validateFilter runs only once validateTable passes, and
        // neither a task log nor a table is created if either fails.
        if (BTN_OK.equals(control.getKey()) && validateTable() && validateFilter())
        {
            String dataSrcType = (String)model.getValue(FIELD_DATASRCTYPE);

            // 获取日志类型
            FSAWorkTaskTypeEnum taskType = "fileParamSource".equalsIgnoreCase(dataSrcType)
                ? FSAWorkTaskTypeEnum.File_Upload_Data_Task : FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task;

            Long version = (Long)model.getValue(FIELD_VERSION);
            // The task log exists before table creation so every later failure can be recorded
            // against it via updateTaskFail.
            Long taskId = FSASyncTaskLogHelper.createSyncTask(getSyncParamId(), String.valueOf(version), taskType);

            // Besides returning the status, getTableStatus saves edited table name/number back to
            // the parameter when the table does not exist yet, so it must run after validateTable
            // has accepted them.
            int tableStatus = getTableStatus();
            boolean isExistTable = isExistTable(tableStatus);
            if (!isExistTable)
            {
                String tableNumber = (String)model.getValue(FIELD_TABLENUMBER);
                String tableName = (String)model.getValue(FIELD_TABLENAME);
                // Only reached when no entity exists for the table; on failure the log is marked
                // failed and the form stays open.
                boolean isSuccess = createTableTask(tableNumber, tableName);
                if (!isSuccess)
                {
                    getView().showErrorNotification(
                        ResManager.loadKDString("创建数据表失败", "FSASyncParamTaskFormPlugin_6", "data-fsa-formplugin"));
                    updateTaskFail(taskId);
                    return;
                }
            }

            // A source type other than these two submits nothing and leaves the form open, though
            // the task log was already created.
            if ("fileParamSource".equalsIgnoreCase(dataSrcType))
            {
                createFileImportSyncTask(taskId, version);
            }
            else if ("bcmParamSource".equalsIgnoreCase(dataSrcType))
            {
                // Whether the table already existed is passed on as the task's need-delete flag.
                IDataAbstractWorkTask task = createBcmSyncTask(isExistTable, taskId, version);
                IFormView view = getView();
                // createBcmSyncTask returns null when there is no sync parameter id; the form then
                // just returns the version and closes, without a notification.
                if (task != null)
                {
                    IDataWorkTaskManager.getInstance().submit(task);
                    IFormView parentView = view.getParentView();
                    parentView.showSuccessNotification(ResManager.loadKDString("同步任务提交成功。",
                        "FSARptDataSyncTaskFormPlugin_0", "data-fsa-formplugin"));
                    // Sends the pending parent-view action so the success notification is shown on
                    // the parent.
                    view.sendFormAction(parentView);
                }
                view.returnDataToParent(String.valueOf(version));
                view.close();
            }
        }
    }

    /**
     * Loads only the status field of the task log record, sets it to FAILURE and saves it.
     */
    private void updateTaskFail(Long taskId)
    {
        DynamicObject task =
            BusinessDataServiceHelper.loadSingle(taskId, "fsa_rptdata_synctask", "status");
        task.set("status", FSAStatusEnum.FAILURE.getCodeString());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (ACTION_MEMBER.equals(actionId))
        {
            // dealMember yields every long number now in the sub-entry (existing plus newly
            // added), or null when the return data is not a HashSet, including null.
            Collection<String> longNumberSet = dealMember(returnData);
            if (longNumberSet == null || longNumberSet.size() == 0)
            {
                return;
            }
            int rowIndex = getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
            boolean loadCompeteMember = (Boolean)getModel().getValue("load_compete_member", rowIndex);// 获取是否加载完整层次成员
            if (loadCompeteMember)
            {
                String sourceNumber = (String)getModel().getValue(FIELD_OLDDIMNUMBER, rowIndex);
                Long collectionId = getCollectionId();
                Map<String, Object> paramMap = FSADataCollectionHelper.getSrcParamFromCol(collectionId);
                Long moduleId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
                Long viewId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("OrgView"));
                // With full hierarchy on, all current long numbers are expanded through the picker
                // plugin's loader, and the result goes through dealMember again so only members
                // not yet present are appended; the returned set is not needed here.
                Set<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfos =
                    FSAMultipleMemberF7BasePlugin.loadCompeteMember(this, longNumberSet, moduleId, sourceNumber, viewId,
                        null, null);
                dealMember(olapServerDimMemberMetaInfos);
            }

        }
    }

    /**
     * Appends picked members to the sub-entry of the current dimension row, skipping any whose
     * long number is already present or repeated in the input.
     */
    private Collection<String> dealMember(Object memberData)
    {
        if (memberData instanceof HashSet)
        {
            HashSet<OlapServerDimMemberMetaInfo> memberMetaSet = (HashSet<OlapServerDimMemberMetaInfo>)memberData;
            int rowCount = getModel().getEntryRowCount(FIELD_SUBENTRYENTITY);
            // Seeded with the long numbers of existing rows and sized for existing plus incoming
            // members to avoid rehashing.
            Set<String> repeatSet = new HashSet<String>(rowCount + memberMetaSet.size());
            for (int i = 0; i < rowCount; i++)
            {
                String memberLongNumber = (String)getModel().getValue("memberlongnumber", i);
                repeatSet.add(memberLongNumber);
            }

            AbstractFormDataModel abstractModel = (AbstractFormDataModel)getModel();
            // beginInit/endInit bracket the batch insert so rows are added in one pass, and
            // updateView then refreshes the grid.
            abstractModel.beginInit();
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField(FIELD_MEMBERNUMBER);
            tvs.addField(FIELD_MEMBERNAME);
            tvs.addField("memberid");
            tvs.addField("memberlongnumber");
            for (OlapServerDimMemberMetaInfo info : memberMetaSet)
            {
                // Example: existing rows "A" and "A.B", picked {"A.B", "A.C"}: only "A.C" is added
                // and the returned set is {"A", "A.B", "A.C"}.
                if (!repeatSet.contains(info.getLongNumber()))
                {
                    repeatSet.add(info.getLongNumber());
                    tvs.addRow(new Object[] {info.getNumber(), info.getName(), info.getId(), info.getLongNumber()});
                }
            }
            abstractModel.batchCreateNewEntryRow(FIELD_SUBENTRYENTITY, tvs);
            abstractModel.endInit();
            getView().updateView(FIELD_SUBENTRYENTITY);
            return repeatSet;
        }
        else
        {
            return null;
        }
    }

    private boolean validateTable()
    {
        String tableNumber = (String)getModel().getValue(FIELD_TABLENUMBER);
        String tableName = (String)getModel().getValue(FIELD_TABLENAME);
        // Table number must be 1 to 19 lowercase letters, digits or underscores, e.g. "gl_p01"
        // passes while "GL_P01" or a 20-character value fails.
        String regx = "^[a-z0-9_]{1,19}$";
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(tableNumber);
        if (!matcher.matches())
        {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("数据表编码请使用不超过19位小写字母、数字、下划线组合",
                    "FSASyncParamTaskFormPlugin_3", "data-fsa-formplugin"));
            return false;
        }

        // Length is judged on the trimmed name; over 30 characters fails before the emptiness
        // check.
        if (StringUtils.isNotEmpty(tableName) && tableName.trim().length() > 30)
        {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据表名称不能超过30位", "FSASyncParamTaskFormPlugin_4", "data-fsa-formplugin"));
            return false;
        }
        if (StringUtils.isEmpty(tableName))
        {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请填写数据表名称。", "FSASyncParamTaskFormPlugin_8", "data-fsa-formplugin"));
            return false;
        }

        // 检查是否存在
        Long id = getSyncParamId();
        if (hasSyncParam(id))
        {
            // The table number must be unique among sync parameters, excluding the record being
            // edited.
            QFilter filter = QFilter.of(" id != ? and tablenumber = ? ", new Object[] {id, tableNumber});
            if (QueryServiceHelper.exists("fsa_syncparam", new QFilter[] {filter}))
            {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("数据表编码重复", "FSASyncParamTaskFormPlugin_5", "data-fsa-formplugin"));
                return false;
            }
        }
        return true;
    }

    private boolean validateFilter()
    {
        boolean hasEmpty = false;
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(FIELD_ENTRYENTITY);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++)
        {
            // Changing the current dimension row switches which member rows
            // getEntryRowCount(subentryentity) sees; the current row is left at the last dimension
            // afterwards.
            model.setEntryCurrentRowIndex(FIELD_ENTRYENTITY, i);
            int subRowCount = model.getEntryRowCount(FIELD_SUBENTRYENTITY);
            if (subRowCount <= 0)
            {
                hasEmpty = true;
                // Names are collected with a trailing comma that substring strips, e.g. empty
                // "Entity" and "Account" give "Entity,Account".
                sb.append(model.getValue(FIELD_DIMNAME, i)).append(',');
            }
        }
        if (hasEmpty)
        {
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("%s维度必录过滤条件", "FSASyncParamTaskFormPlugin_2", "data-fsa-formplugin"),
                sb.substring(0, sb.length() - 1)));
        }
        return !hasEmpty;
    }

    private boolean isExistTable(int tableStatus)
    {
        // 2 is the status getTableStatus assigns when an entity for the stored table number
        // exists.
        return (2 == tableStatus);
    }

    private int getTableStatus()
    {
        Long id = getSyncParamId();
        // 1 means the table is treated as not yet existing; it is returned as is when there is no
        // sync parameter.
        int status = 1;
        if (hasSyncParam(id))
        {
            DynamicObject syncParam = BusinessDataServiceHelper.loadSingleFromCache(id, "fsa_syncparam");
            String tableName = syncParam.getString(FIELD_TABLENAME);
            String tableNumber = syncParam.getString(FIELD_TABLENUMBER);
            String newTableNumber = (String)getModel().getValue(FIELD_TABLENUMBER);
            String newTableName = (String)getModel().getValue(FIELD_TABLENAME);
            if (StringUtils.isNotEmpty(tableNumber))
            {
                status = isExistEntity(tableNumber) ? 2 : status;
            }
            // Only when the table does not exist and the form differs from the stored values are
            // the two fields saved, loading only those fields for the update.
            if (status != 2 && (!newTableNumber.equals(tableNumber) || !newTableName.equals(tableName)))
            {
                syncParam =
                    BusinessDataServiceHelper.loadSingle(id, "fsa_syncparam", "tablename,tablenumber");
                syncParam.set("tablename", newTableName);
                syncParam.set("tablenumber", newTableNumber);
                SaveServiceHelper.save(new DynamicObject[] {syncParam});
            }
        }
        return status;
    }

    private boolean isExistEntity(String tableNumber)
    {
        // Any Throwable from the metadata check is logged and reported as not existing, which
        // leads callers to treat the table as absent.
        boolean result = false;
        try
        {
            // Existence is checked on the entity name built from the table number, not on the raw
            // number.
            result = MetadataDao.checkNumber(FSACommonConstant.buildEntityName(tableNumber));
        }
        catch (Throwable throwable)
        {
            logger.error(throwable);
        }
        return result;
    }

    private void showMemberForm(int rowIndex)
    {
        // Picker inputs come from the chosen row plus the moduleId and OrgView of the collection's
        // source params; both are null when those params are missing.
        String sourceNumber = (String)getModel().getValue(FIELD_OLDDIMNUMBER, rowIndex);
        String dimName = (String)getModel().getValue(FIELD_DIMNAME, rowIndex);
        Long collectionId = getCollectionId();
        Map<String, Object> paramMap = FSADataCollectionHelper.getSrcParamFromCol(collectionId);
        Long moduleId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
        Long viewId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("OrgView"));
        FSAMultipleMemberF7BasePlugin.openF7(this, dimName, moduleId, sourceNumber, viewId, ACTION_MEMBER,
            Boolean.TRUE, null, null);
    }

    private void createFileImportSyncTask(Long taskId, long version)
    {
        Long id = getSyncParamId();
        IFormView view = getView();
        if (hasSyncParam(id))
        {
            // 获取数据集成ID
            Long collectionId = getCollectionId();
            try
            {
                // Loads from cache only the source tag and field-mapping entry columns needed to
                // build the mapping list.
                DynamicObject dataCollection = BusinessDataServiceHelper.loadSingleFromCache("fsa_data_collection",
                    "paramsrc_tag,dataentryentity,dataentryentity.dimtype,dataentryentity.dimnumber,dataentryentity.srcname",
                    new QFilter("id", "=", collectionId).toArray());
                // If the collection or its config is absent, nothing is submitted and control
                // falls through to the notification and close below.
                if (dataCollection != null)
                {
                    // 获取离线文件导入参数类型的参数配置项
                    Map<String, Object> configMap = FSADataCollectionHelper.getSrcParamFromCol(dataCollection);
                    if (configMap != null && !configMap.isEmpty())
                    {
                        // The "fileUpload" config entry is a JSON string parsed into the file
                        // description handed to the task.
                        FSAFileInfoModel fileInfoModel = JSON.parseObject((String)configMap.get("fileUpload"),
                            new TypeReference<FSAFileInfoModel>() {});
                        // 文件信息
                        if (fileInfoModel == null)
                        {
                            // A missing fileUpload config fails the task log below, without the
                            // success message and without closing the form.
                            throw new KDBizException(ResManager.loadKDString("数据集合未上传文件。",
                                "FSASyncParamTaskFormPlugin_9", "data-fsa-formplugin"));
                        }

                        // 获取参数配置
                        DynamicObject syncParam = QueryServiceHelper.queryOne("fsa_syncparam",
                            "ignoredimnull,tablenumber", new QFilter("id", "=", id).toArray());
                        // Null dimension handling and the target table come from the stored
                        // parameter, not from the form.
                        boolean ignoreDimNull = syncParam.getBoolean("ignoredimnull");
                        String tableNumber = syncParam.getString("tablenumber");

                        // 文件导入参数类型的字段信息
                        DynamicObjectCollection dyCol = dataCollection.getDynamicObjectCollection("dataentryentity");
                        if (dyCol != null && !dyCol.isEmpty())
                        {
                            List<FSAFieldMappingModel> fieldMappingModelList = new LinkedList<>();
                            // One mapping per collection field row (type, parameter field number,
                            // file column), with no time pattern of its own.
                            for (DynamicObject dyObj : dyCol)
                            {
                                String dimensionType = dyObj.getString("dimtype");
                                String paramFieldNumber = dyObj.getString("dimnumber");
                                String fileSrcField = dyObj.getString("srcname");
                                FSAFieldMappingModel mappingModel =
                                    new FSAFieldMappingModel(dimensionType, paramFieldNumber, fileSrcField, null);
                                fieldMappingModelList.add(mappingModel);
                            }
                            FSAFieldMappingWithTimePatternModel fieldMappingWithTimePatternModel =
                                new FSAFieldMappingWithTimePatternModel("1", fieldMappingModelList);

                            // Absent "create_version" defaults to creating a version.
                            Boolean createVersion = (Boolean)view.getFormShowParameter().getCustomParam("create_version");

                            // 封装work task
                            FSAWorkTaskMeta meta = new FSAWorkTaskMeta(id.toString(), taskId, id,
                                FSAWorkTaskTypeEnum.File_Upload_Data_Task, version, fileInfoModel, Boolean.TRUE,
                                ignoreDimNull, fieldMappingWithTimePatternModel, tableNumber,
                                createVersion == null ? Boolean.TRUE : createVersion);
                            IDataAbstractWorkTask task = FSAWorkTaskFactory
                                .createFSAWorkTask(FSAWorkTaskTypeEnum.File_Upload_Data_Task.getValue(), meta, true);
                            // 提交任务
                            IDataWorkTaskManager.getInstance().submit(task);
                        }
                        else
                        {
                            throw new KDBizException(ResManager.loadKDString("数据集合没有字段映射。",
                                "FSASyncParamTaskFormPlugin_10", "data-fsa-formplugin"));
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure, including the two business exceptions above, marks the log failed
                // and rethrows wrapped with its message, so the notification and close below are
                // skipped.
                updateTaskFail(taskId);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            IFormView parentView = view.getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("同步任务提交成功。",
                "FSARptDataSyncTaskFormPlugin_0", "data-fsa-formplugin"));
            view.sendFormAction(parentView);
        }
        // Runs even without a sync parameter, returning the version and closing the form.
        view.returnDataToParent(String.valueOf(version));
        view.close();
    }

    /**
     * Builds, but does not submit, the BCM task; click submits it, and errors mark the log failed
     * and rethrow.
     */
    private IDataAbstractWorkTask createBcmSyncTask(boolean isNeedDelete, Long taskId, long version)
    {
        Long id = getSyncParamId();
        IDataModel model = getModel();
        IDataAbstractWorkTask task = null;
        if (hasSyncParam(id))
        {
            // 获取集成方案ID
            Long collectionId = getCollectionId();
            Map<String, Object> paramMap = FSADataCollectionHelper.getSrcParamFromCol(collectionId);
            String tableNumber = (String)model.getValue("tablenumber");
            Long moduleId = (paramMap == null) ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
            // The BCM model number is looked up from the collection's moduleId, which is null when
            // the source params are missing.
            String modelNumber = FSABcmDataProvider.getModelNumber(moduleId);

            // 获取参数配置过滤条件
            FSADataSyncTaskParamModel taskParamModel = getDimFilter();
            taskParamModel.setModelNumber(modelNumber);
            String paramDetail =
                JSON.toJSONString(taskParamModel, SerializerFeature.DisableCircularReferenceDetect);

            try
            {
                DynamicObject dataCollection = QueryServiceHelper.queryOne("fsa_data_collection", "allowdimnull",
                    new QFilter("id", "=", collectionId).toArray());
                // 是否允许为空
                boolean allowDimNull = dataCollection.getBoolean("allowdimnull");

                // 获取参数配置
                DynamicObject syncParam = QueryServiceHelper.queryOne("fsa_syncparam", "ignoredimnull",
                    new QFilter("id", "=", id).toArray());
                boolean ignoreDimNull = syncParam.getBoolean("ignoredimnull");

                // The meta carries the BCM_OLAP_Data_Sync_Task type while the factory below is
                // asked for the GROUP task type.
                FSAWorkTaskMeta meta = new FSAWorkTaskMeta(0L, 0L, id.toString(), taskId, id,
                    FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task, paramDetail, true, tableNumber,
                    allowDimNull, ignoreDimNull, version);

                // 设置模型编码缓存
                cache.put("cacheMeta", id + "&&&" + modelNumber + "&&&" + taskId, 30 * 60);
                // Set after construction because the need-delete flag is not a constructor
                // argument.
                meta.setNeedDelete(isNeedDelete);
                task = FSAWorkTaskFactory.createFSAWorkTask(FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task.getValue(),
                    meta, true);
            }
            catch (Throwable e)
            {
                // Any failure while reading the collection or parameter, or while building the
                // task, marks the log failed and rethrows wrapped.
                updateTaskFail(taskId);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        return task;
    }

    private FSADataSyncTaskParamModel getDimFilter()
    {
        // Reads every dimension row of the form, not only REQUIRED ones.
        DynamicObjectCollection dimEntry = getModel().getEntryEntity(FIELD_ENTRYENTITY);

        List<FSADataSyncTaskDimFilterModel> dimFilter = new ArrayList<FSADataSyncTaskDimFilterModel>(dimEntry.size());

        for (DynamicObject dim : dimEntry)
        {
            String dimNumber = dim.getString(FIELD_DIMNUMBER);
            String dimName = dim.getString(FIELD_DIMNAME);
            String dimFilterMode = dim.getString(FIELD_FILTERMODE);
            String dimOldNumber = dim.getString(FIELD_OLDDIMNUMBER);
            DynamicObjectCollection dimFilterEntry = dim.getDynamicObjectCollection(FIELD_SUBENTRYENTITY);

            // Created before filling and handed to the dimension model, so a dimension with no
            // members carries an empty list.
            List<FSADataSyncTaskMemberModel> members = new ArrayList<>(dimFilterEntry.size());
            FSADataSyncTaskDimFilterModel dimFilterModel =
                new FSADataSyncTaskDimFilterModel(dimName, dimNumber,dimOldNumber, dimFilterMode, members);
            dimFilter.add(dimFilterModel);

            if (!CollectionUtils.isEmpty(dimFilterEntry))
            {
                for (DynamicObject member : dimFilterEntry)
                {
                    FSADataSyncTaskMemberModel memberModel = new FSADataSyncTaskMemberModel(
                        member.getString(FIELD_MEMBERNAME), member.getString(FIELD_MEMBERNUMBER),
                        member.getLong("memberid"), member.getString("memberlongnumber"));
                    members.add(memberModel);
                }
            }
        }
        // All dimension filters are wrapped under the "syncParamTask" label.
        return new FSADataSyncTaskParamModel("syncParamTask", dimFilter);
    }

    private boolean createTableTask(String tableNumber, String tableName)
    {
        Long id = getSyncParamId();
        if (hasSyncParam(id))
        {
            // Table creation goes through FSATableUtil with the create-table task type and a false
            // final flag; its boolean result decides whether click continues.
            return FSATableUtil.createOrDropTable(id, FSAWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName,
                false);
        }
        return false;
    }

    /**
     * Resolves the data collection id from the cached sync parameter; null when there is no sync
     * parameter id.
     */
    private Long getCollectionId()
    {
        Long id = getSyncParamId();
        if (hasSyncParam(id))
        {
            DynamicObject syncParam = BusinessDataServiceHelper.loadSingleFromCache(id, "fsa_syncparam");
            return syncParam.getLong("datacollection_id");
        }
        return null;
    }
}
