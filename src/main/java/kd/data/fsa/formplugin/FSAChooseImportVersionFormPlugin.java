/*
 * Dialog for picking which data version of a sync scheme to use, or for creating a new one.
 * afterCreateNewData lists the existing versions for the syncparam_id parameter. It preselects the
 * version stored in the parent form's stepconfig value at row 2. When no versions exist, it falls
 * back to a new date-based version number. It also opens fsa_number_name_config when the scheme
 * has no table number. Row clicks copy the chosen version into current_version and load its preset
 * dimension values into required_param_entity. The create_version flag blocks row selection and
 * resets current_version. The table-creation result comes back through closedCallBack.
 */
package kd.data.fsa.formplugin;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.utils.FSADataversionUtils;

/**
 * 选择导入版本插件
 *
 */
public class FSAChooseImportVersionFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the version grid are routed to entryRowClick.
        EntryGrid entryGrid = this.getControl("data_version_entity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter originFsp = view.getFormShowParameter();
        // syncparam_id must arrive as a Long here, since it is cast directly.
        Long syncParamId = (Long) originFsp.getCustomParam("syncparam_id");
        DynamicObjectCollection dataVersionList = FSADataversionUtils.getInfoBySyncParamId(syncParamId);
        if (!CollectionUtils.isEmpty(dataVersionList)) {
            // 批量设置任务参数
            AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
            abstractModel.beginInit();
            //取父view获取步骤二版本配置信息
            IFormView parentView = view.getParentView();
            IDataModel parentModel = parentView.getModel();
            // Row 2 of the parent's stepconfig field holds the configured version as text; it is
            // compared with String.valueOf of each version number.
            String versionStepConfig = (String) parentModel.getValue("stepconfig", 2);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // rowIndex tracks the row being created; selectIndex keeps the first matching row,
            // with -1 meaning no match.
            int rowIndex = 0, selectIndex = -1;
            for (DynamicObject dataVersion : dataVersionList) {
                Long version = dataVersion.getLong("version");
                // 根据版本配置信息设置选中行
                if (selectIndex < 0 && String.valueOf(version).equals(versionStepConfig)) {
                    // Matching is textual, so version 2001 matches only the exact string "2001",
                    // and a null configuration never matches.
                    selectIndex = rowIndex;
                }
                // createtime must be non-null, because it is formatted into text for the grid.
                String createTime = sdf.format(dataVersion.getDate("createtime"));
                String status = dataVersion.getString("status");
                int idx = abstractModel.createNewEntryRow("data_version_entity");
                abstractModel.setValue("version", version, idx);
                // Status codes map to "0" for disabled and "1" for enabled; any other code leaves
                // the status cell unset.
                if (FSAStatusEnum.DISABLE.getCodeString().equals(status)) {
                    abstractModel.setValue("status", "0", idx);
                } else if (FSAStatusEnum.ENABLE.getCodeString().equals(status)) {
                    abstractModel.setValue("status", "1", idx);
                }
                abstractModel.setValue("createtime", createTime, idx);
                rowIndex++;
            }
            abstractModel.endInit();
            view.updateView("data_version_entity");
            // 判断是否调选中行
            if (selectIndex >= 0) {
                // A found version turns off create_version and reuses it. A configured version
                // that is no longer listed still becomes current_version, but with create_version
                // on. With no configuration, both fields keep their defaults.
                model.setValue("create_version", Boolean.FALSE);
                model.setValue("current_version", versionStepConfig);
            } else if (StringUtils.isNotEmpty(versionStepConfig)) {
                model.setValue("create_version", Boolean.TRUE);
                // 配置了版本号，但是没查询到，说明版本号失效，需要默认选中
                model.setValue("current_version", versionStepConfig);
            }
        } else {
            // 默认创建新版本
            model.setValue("current_version", String.valueOf(FSADataversionUtils.getVersionToDateLong()));
            // With no versions at all, creating one is the only choice, so the checkbox is forced
            // on and locked below.
            model.setValue("create_version", Boolean.TRUE);
            // 设置新增版本只读
            view.setEnable(Boolean.FALSE, "create_version");
        }
        // 获取数据同步方案，如果没有创建数据表 弹出弹框
        QFilter idFilter = new QFilter("id", "=", syncParamId);
        // This runs after either branch above. A scheme whose tablenumber is empty gets the modal
        // table-creation form, which receives the scheme's name and number and, when the
        // datacollection record is found, its name and number too.
        DynamicObject syncParamDyn = QueryServiceHelper.queryOne("fsa_syncparam", "tablenumber,number,name", idFilter.toArray());
        if (syncParamDyn != null && StringUtils.isEmpty(syncParamDyn.getString("tablenumber"))) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("fsa_number_name_config");
            fsp.setStatus(OperationStatus.ADDNEW);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("syncparam_id", syncParamId);
            fsp.setCustomParam("synParamName", syncParamDyn.getString("name"));
            fsp.setCustomParam("synParamNum", syncParamDyn.getString("number"));
            // The callback id equals the form id, which closedCallBack switches on.
            fsp.setCloseCallBack(new CloseCallBack(this, "fsa_number_name_config"));
            Long collectionId = (Long) originFsp.getCustomParam("datacollection");
            QFilter colIdFilter = new QFilter("id", "=", collectionId);
            DynamicObject collectionDyn = QueryServiceHelper.queryOne("fsa_data_collection", "number,name", colIdFilter.toArray());
            if (collectionDyn != null) {
                fsp.setCustomParam("collectionName", collectionDyn.getString("name"));
                fsp.setCustomParam("collectionNum", collectionDyn.getString("number"));
            }
            view.showForm(fsp);
            view.showTipNotification(ResManager.loadKDString("请先创建数据表", "FSAGuideFormPlugin_3", "data-fsa-formplugin"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Moves the grid's current row onto the first version whose text equals the stepconfig
        // value, so the preselection from afterCreateNewData is shown once data is bound.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //取父view获取步骤二版本配置信息
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        String versionStepConfig = (String) parentModel.getValue("stepconfig", 2);
        int rowCount = model.getEntryRowCount("data_version_entity");
        for (int i = 0; i < rowCount; i++) {
            String version = (String) model.getValue("version", i);
            // 设置选中行
            if (version.equals(versionStepConfig)) {
                model.setEntryCurrentRowIndex("data_version_entity", i);
                break;
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Boolean createVersion = (Boolean) model.getValue("create_version");
        // In create mode a row click must not pick a version, so the grid selection is cleared and
        // nothing else changes.
        if (createVersion) {
            EntryGrid entryGrid = this.getControl("data_version_entity");
            entryGrid.clearEntryState();
            return;
        }
        int versionIdx = model.getEntryCurrentRowIndex("data_version_entity");
        String version = (String) model.getValue("version", versionIdx);
        // The clicked version becomes current_version even when no stored info is found for it
        // below.
        model.setValue("current_version", version);
        // 查询 对应版本的 预置要求
        DynamicObject versionInfo = FSADataversionUtils.getVersionEntryInfo(Long.parseLong(version));
        // Only when the version has stored info is the required-parameter grid cleared and
        // rebuilt; otherwise the previous rows remain.
        if (versionInfo != null) {
            model.deleteEntryData("required_param_entity");
            AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
            abstractModel.beginInit();
            DynamicObjectCollection entryEntity = versionInfo.getDynamicObjectCollection("entryentity");
            TableValueSetter columnEntryTvs = new TableValueSetter();
            columnEntryTvs.addField("dim_name");
            columnEntryTvs.addField("param_set_value");
            for (DynamicObject row : entryEntity) {
                // Member names of each dimension are joined by prefixing each with ',' and
                // dropping the first character. For example, names X and Y give ",X,Y" and then
                // "X,Y". A dimension with no members gets an empty string.
                StringBuilder paramSetValueSb = new StringBuilder();
                DynamicObjectCollection subEntryEntity = row.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subRow : subEntryEntity) {
                    paramSetValueSb.append(',').append(subRow.getString("membername"));
                }
                columnEntryTvs.addRow(new Object[]{
                        row.getString("dimname"),
                        paramSetValueSb.length() > 0 ? paramSetValueSb.substring(1) : ""
                });
            }
            abstractModel.batchCreateNewEntryRow("required_param_entity", columnEntryTvs);
            abstractModel.endInit();
            view.updateView("required_param_entity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read. Ticking create_version clears the grid
        // selection and proposes a fresh date-based version. Unticking it empties current_version,
        // so a row click must choose one.
        if ("create_version".equalsIgnoreCase(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof Boolean && (Boolean) newValue) {
                EntryGrid entryGrid = this.getControl("data_version_entity");
                entryGrid.clearEntryState();
                this.getModel().setValue("current_version", String.valueOf(FSADataversionUtils.getVersionToDateLong()));
            } else {
                this.getModel().setValue("current_version", null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object obj = closedCallBackEvent.getReturnData();
        switch (closedCallBackEvent.getActionId()) {
            case "fsa_number_name_config":
                // 提示数据表创建结果
                setTableFromReturnData(obj);
                break;
            default:
                break;
        }
    }

    /**
     * 提示创建数据表结果
     *
     * @param obj 创建数据表的返回结果
     */
    private void setTableFromReturnData(Object obj) {
        // Only a Map result is handled. res goes through Boolean.parseBoolean, so anything but
        // "true" in any letter case, null included, shows no message.
        if (obj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) obj;
            boolean success = Boolean.parseBoolean(result.get("res"));
            if (success) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据表[%s]创建成功", "FSASyncParamFormPlugin_10", "data-fsa-formplugin"), result.get("tablename")));
            }
        }
    }
}
