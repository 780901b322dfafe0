/*
 * Runs a dialog that lists the enabled stored data versions of one sync parameter and lets the
 * user mark each one as enabled ("1") or disabled ("0"). On open, afterCreateNewData reads the
 * caller's earlier ban set and latest-version flag from custom parameters and fills the version
 * grid. The enable and forbidden toolbar items change only the status field in the form model.
 * Clicking a row loads that version's dimension parameters into a second grid. Pressing btnok
 * turns every "0" row into a ban set and returns it to the parent as JSON, while deleteentry
 * removes stored versions and their data straight away.
 */
package kd.data.fsa.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.model.version.FSADataVersionQueryFilterModel;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * 数据同步任务-历史版本页面
 */
public class FSAHistoryDataSynctaskFormPlugin extends FSABaseFormPlugin implements RowClickEventListener {

    /**
     * Key of the toolbar whose item clicks reach itemClick, where the enable and forbidden keys
     * are handled.
     */
    private static final String BUTTON_BARAP = "button_barap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("use_latest_version", "btnok");
        this.addItemClickListeners(BUTTON_BARAP);
        EntryGrid entryGrid = this.getControl("data_version_entity");
        // Each row click on the version grid calls entryRowClick, which refills
        // required_param_entity for the clicked version.
        entryGrid.addRowClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // This is the same FSADataVersionQueryFilterModel JSON that btnok writes. When it is empty
        // or absent, nothing is banned and useLatestVersion stays true.
        String dataVersionModelString = (String) fsp.getCustomParam("disable_versions");
        Long syncParamId = (Long) fsp.getCustomParam("data_sync_param");
        FSADataVersionQueryFilterModel dataVersionModel = null;
        Set<Long> disableVersionSet = null;
        boolean useLatestVersion = true;
        if (StringUtils.isNotEmpty(dataVersionModelString)) {
            dataVersionModel = FSAJSONUtils.cast(dataVersionModelString, FSADataVersionQueryFilterModel.class);
        }
        if (dataVersionModel != null) {
            disableVersionSet = dataVersionModel.getBanVersionSet();
            useLatestVersion = dataVersionModel.getUseLatestVersion();
        }
        // The checkbox is written only when the flag is false. Otherwise the form's own value is
        // kept.
        if (!useLatestVersion) {
            model.setValue("use_latest_version", Boolean.FALSE);
        }
        model.setValue("data_sync_param", syncParamId);
        // Only versions of this sync parameter whose status is ENABLE are listed, newest
        // createtime first.
        QFilter qFilter = new QFilter("refparam", "=", syncParamId).and("status", "=", FSAStatusEnum.ENABLE.getCodeString());
        DataSet versionDataSet = QueryServiceHelper.queryDataSet("kd.data.fsa.formplugin.FSAHistoryDataSynctaskFormPlugin", "fsa_dataversion", "version,createtime", new QFilter[]{qFilter}, "createtime DESC");
        // Old rows are cleared first. The new rows are then added between beginInit and endInit,
        // and updateView pushes the filled entry to the client.
        model.deleteEntryData("data_version_entity");
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
        abstractModel.beginInit();
        TableValueSetter columnEntryTvs = new TableValueSetter();
        columnEntryTvs.addField("version");
        columnEntryTvs.addField("status");
        columnEntryTvs.addField("createtime");
        // Rows found in the ban set go into this second setter, which is batch-created after the
        // first one. The grid therefore shows unbanned versions newest-first, then banned ones
        // newest-first. For example, versions 9, 8, 7 with ban set {8} become rows [9 "1", 7 "1",
        // 8 "0"]. Row 0 is thus the newest unbanned version, and forbidden treats it as the
        // latest.
        TableValueSetter disableColumnEntryTvs = new TableValueSetter();
        disableColumnEntryTvs.addField("version");
        disableColumnEntryTvs.addField("status");
        disableColumnEntryTvs.addField("createtime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while (versionDataSet.hasNext()) {
            Row next = versionDataSet.next();
            // createtime is stored as formatted text, and version is read back from the grid as a
            // String elsewhere.
            String createTime = sdf.format(next.getDate("createtime"));
            Long version = next.getLong("version");
            if (disableVersionSet != null && disableVersionSet.contains(version)) {
                disableColumnEntryTvs.addRow(new Object[]{version, "0", createTime});
            } else {
                columnEntryTvs.addRow(new Object[]{version, "1", createTime});
            }
        }
        versionDataSet.close();
        abstractModel.batchCreateNewEntryRow("data_version_entity", columnEntryTvs);
        abstractModel.batchCreateNewEntryRow("data_version_entity", disableColumnEntryTvs);
        abstractModel.endInit();
        this.getView().updateView("data_version_entity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "btnok":
                // The ban set is built from every grid row whose status is "0", not only from
                // selected rows. The status edits made by enable and forbidden take effect only
                // here.
                Set<Long> banDataVersionSet = new HashSet(10);
                boolean useLatestVersion = (Boolean) model.getValue("use_latest_version");
                EntryGrid entryGrid = this.getControl("data_version_entity");
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                for (DynamicObject dataEntity : dataEntitys) {
                    if (dataEntity.get("status").equals("0")) {
                        banDataVersionSet.add(dataEntity.getLong("version"));
                    }
                }
                FSADataVersionQueryFilterModel dataVersionSetModel = new FSADataVersionQueryFilterModel(useLatestVersion, banDataVersionSet, null);
                // The changed flag is cleared before closing, so close does not treat the status
                // edits as unsaved changes.
                model.setDataChanged(false);
                view.returnDataToParent(FSAJSONUtils.toJsonString(dataVersionSetModel));
                view.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate fo = (FormOperate) source;
            // Backing versions and their data are deleted here, before the operation removes the
            // grid rows, while the selected indexes still point at the right rows. For example,
            // selecting rows 1 and 3 deletes those two versions for the tablenumber and sync
            // parameter passed in by the caller.
            if ("deleteentry".equalsIgnoreCase(fo.getOperateKey())) {
                EntryGrid entryGrid = this.getControl("data_version_entity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    Set<Long> versionSet = new HashSet(10);
                    for (int selectRow : selectRows) {
                        // The version field holds text, so it is parsed to Long. A non-numeric
                        // value throws NumberFormatException.
                        String versionStr = (String) getModel().getValue("version", selectRow);
                        versionSet.add(Long.parseLong(versionStr));
                    }
                    IFormView view = this.getView();
                    FormShowParameter fsp = view.getFormShowParameter();
                    String tableNumber = (String) fsp.getCustomParam("tablenumber");
                    Long syncParamId = (Long) fsp.getCustomParam("data_sync_param");
                    FSADataversionUtils.deleteVersionAndData(tableNumber, syncParamId, versionSet);
                    view.showSuccessNotification(ResManager.loadKDString("删除成功。", "FSAHistoryDataSynctaskFormPlugin_10", "data-fsa-formplugin"));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate fo = (FormOperate) source;
            if ("deleteentry".equalsIgnoreCase(fo.getOperateKey())) {
                EntryGrid entryGrid = this.getControl("data_version_entity");
                // After rows are removed, the grid's selection state is cleared so that old
                // indexes do not refer to shifted rows.
                entryGrid.clearEntryState();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // errorList collects the version strings of selected rows left unchanged, and successList
        // collects the indexes of rows that were changed. Their sizes decide which message is
        // shown.
        List<String> errorList = new ArrayList(10);
        List<Integer> successList = new ArrayList(10);
        EntryGrid entryGrid = this.getControl("data_version_entity");
        int[] selectRows = entryGrid.getSelectRows();

        int i;
        String errorString;
        switch (itemKey) {
            case "enable":
                if (selectRows == null || selectRows.length == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择要启用的版本。", "FSAHistoryDataSynctaskFormPlugin_6", "data-fsa-formplugin"));
                    return;
                }
                for (i = 0; i < selectRows.length; ++i) {
                    int selectRow = selectRows[i];
                    // A row already at "1" counts as a failure. For example, selecting rows with
                    // statuses "1", "0", "0" gives 1 failure and 2 successes, which produces the
                    // mixed message with totals 3, 2 and 1.
                    if ("1".equals(model.getValue("status", selectRow))) {
                        errorList.add((String) model.getValue("version", selectRow));
                    } else {
                        model.setValue("status", "1", selectRow);
                        successList.add(selectRow);
                    }
                }
                if (errorList.size() == 0) {
                    view.showSuccessNotification(ResManager.loadKDString("启用成功。", "FSAHistoryDataSynctaskFormPlugin_0", "data-fsa-formplugin"));
                } else if (successList.size() == 0) {
                    view.showTipNotification(ResManager.loadKDString("版本已为启用状态。", "FSAHistoryDataSynctaskFormPlugin_2", "data-fsa-formplugin"));
                } else {
                    view.showMessage(String.format(ResManager.loadKDString("共[%s]个版本，启用成功[%s]个，失败[%s]个", "FSAHistoryDataSynctaskFormPlugin_4", "data-fsa-formplugin"), successList.size() + errorList.size(), successList.size(), errorList.size()), String.format(ResManager.loadKDString("版本:[%s] 已为启用状态。", "FSAHistoryDataSynctaskFormPlugin_5", "data-fsa-formplugin"), String.join(",", errorList)), MessageTypes.Default);
                }
                return;
            case "forbidden":
                if (selectRows == null || selectRows.length == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择要禁用的版本。", "FSAHistoryDataSynctaskFormPlugin_7", "data-fsa-formplugin"));
                    return;
                }
                boolean useLastVersion = (Boolean) model.getValue("use_latest_version");
                for (i = 0; i < selectRows.length; ++i) {
                    int selectRow = selectRows[i];
                    if ("0".equals(model.getValue("status", selectRow))) {
                        errorList.add((String) model.getValue("version", selectRow));
                    } else if (useLastVersion && selectRow == 0) {
                        errorList.add((String) model.getValue("version", selectRow));
                    } else {
                        model.setValue("status", "0", selectRow);
                        successList.add(selectRow);
                    }
                }
                if (errorList.size() == 0) {
                    view.showSuccessNotification(ResManager.loadKDString("禁用成功。", "FSAHistoryDataSynctaskFormPlugin_1", "data-fsa-formplugin"));
                } else if (errorList.size() == 1 && successList.size() == 0 && useLastVersion && selectRows[0] == 0) {
                    view.showTipNotification(ResManager.loadKDString("“使用最新版本”开启时，不可禁用最新版本。", "FSAHistoryDataSynctaskFormPlugin_9", "data-fsa-formplugin"));
                } else if (successList.size() == 0) {
                    view.showTipNotification(ResManager.loadKDString("版本已为禁用状态。", "FSAHistoryDataSynctaskFormPlugin_3", "data-fsa-formplugin"));
                } else if (useLastVersion && selectRows[0] == 0) {
                    // Row 0 is processed first when selectRows[0] is 0, so its version is
                    // errorList[0]. That entry is removed from the "already disabled" list, and
                    // the +1 adds it back to the totals. For example, selecting rows 0, 1, 2 and
                    // 3, with row 1 already "0", gives errorList [v0, v1] and 2 successes. After
                    // removal, the totals are 4 selected, 2 succeeded and 2 failed, and the
                    // message lists v1 plus the latest-version rule.
                    errorString = "";
                    if (errorList.size() > 1) {
                        errorList.remove(0);
                        errorString = String.join(",", errorList);
                        view.showMessage(String.format(ResManager.loadKDString("共[%s]个版本，禁用成功[%s]个，失败[%s]个", "FSAHistoryDataSynctaskFormPlugin_11", "data-fsa-formplugin"), successList.size() + errorList.size() + 1, successList.size(), errorList.size() + 1), String.format(ResManager.loadKDString("版本:[%s] 已为禁用状态。", "FSAHistoryDataSynctaskFormPlugin_8", "data-fsa-formplugin"), errorString) + "\n" + ResManager.loadKDString("“使用最新版本”开启时，不可禁用最新版本。", "FSAHistoryDataSynctaskFormPlugin_9", "data-fsa-formplugin"), MessageTypes.Default);
                    } else {
                        // Here only row 0 failed, so the detail shows just the latest-version
                        // rule, with the plain counts.
                        view.showMessage(String.format(ResManager.loadKDString("共[%s]个版本，禁用成功[%s]个，失败[%s]个", "FSAHistoryDataSynctaskFormPlugin_11", "data-fsa-formplugin"), successList.size() + errorList.size(), successList.size(), errorList.size()), ResManager.loadKDString("“使用最新版本”开启时，不可禁用最新版本。", "FSAHistoryDataSynctaskFormPlugin_9", "data-fsa-formplugin"), MessageTypes.Default);
                    }
                } else {
                    view.showMessage(String.format(ResManager.loadKDString("共[%s]个版本，禁用成功[%s]个，失败[%s]个", "FSAHistoryDataSynctaskFormPlugin_11", "data-fsa-formplugin"), successList.size() + errorList.size(), successList.size(), errorList.size()), String.format(ResManager.loadKDString("版本:[%s] 已为禁用状态。", "FSAHistoryDataSynctaskFormPlugin_8", "data-fsa-formplugin"), String.join(",", errorList)), MessageTypes.Default);
                }
                break;
            default:
                break;
        }

    }

    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int versionIdx = model.getEntryCurrentRowIndex("data_version_entity");
        String version = (String) model.getValue("version", versionIdx);
        if (version != null && !StringUtils.isEmpty(version)) {
            // The grid's version value is passed as the version key. If no info is found, the
            // parameter grid keeps its previous rows.
            DynamicObject versionInfo = FSADataversionUtils.getVersionEntryInfo(Long.parseLong(version));
            if (versionInfo != null) {
                model.deleteEntryData("required_param_entity");
                AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                abstractModel.beginInit();
                DynamicObjectCollection entryEntity = versionInfo.getDynamicObjectCollection("entryentity");
                TableValueSetter columnEntryTvs = new TableValueSetter();
                columnEntryTvs.addField("dim_name");
                columnEntryTvs.addField("param_set_value");

                for (DynamicObject row : entryEntity) {
                    StringBuilder paramSetValueSb = new StringBuilder();
                    DynamicObjectCollection subEntryEntity = row.getDynamicObjectCollection("subentryentity");

                    for (DynamicObject subRow : subEntryEntity) {
                        // Each member name is prefixed with a comma, and substring(1) then drops
                        // the first one. For example, members A and B build ",A,B", which becomes
                        // "A,B".
                        paramSetValueSb.append(',').append(subRow.getString("membername"));
                    }

                    columnEntryTvs.addRow(new Object[]{row.getString("dimname"), paramSetValueSb.substring(1)});
                }

                abstractModel.batchCreateNewEntryRow("required_param_entity", columnEntryTvs);
                abstractModel.endInit();
                view.updateView("required_param_entity");
            }

        }
    }
}
