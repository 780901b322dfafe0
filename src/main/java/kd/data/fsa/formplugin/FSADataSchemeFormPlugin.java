/*
 * Drives the data scheme form: it keeps the data source grid (data_entry) in step with the enabled
 * sync parameters of the chosen data collection, picks a data version for each row, and rebuilds
 * the output field grid from the collection's dimension rows. Form events pass state to each other
 * through the page cache. dyn_load_param carries rows added at bind time into the save path, and
 * cache_data_version_filter carries per-parameter version filters into save. data_version_row
 * remembers which row opened the version picker, and page_cache_all_dataversion lets the progress
 * timer see when a fetch has changed versions. Toolbar items open the fetch, preview and analysis
 * forms for the first selected data row after permission and collection checks, and a successful
 * save of a disabled scheme offers to enable it.
 */
package kd.data.fsa.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.New;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.cacheservice.FSADataCacheMgr;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.formplugin.util.FSACorrectFieldUtil;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;
import kd.data.fsa.model.version.FSADataVersionQueryFilterModel;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * Listens to row clicks on data_entry, hyperlink clicks on output_fields_entry and ticks of the
 * progress bar; all three listeners are attached in registerListener.
 */
public class FSADataSchemeFormPlugin extends FSABaseFormPlugin
        implements RowClickEventListener, HyperLinkClickListener, IBillPlugin, ProgresssListener {
    public static final String RETURN_LEVEL_ADJUSTMENT = "RETURN_LEVEL_ADJUSTMENT";
    /**
     * Close-callback id given to the version picker opened from click; closedCallBack then stores
     * the returned filter on the row and re-picks its version.
     */
    public static final String RETURN_DATAVERSION = "RETURN_DATAVERSION";
    /**
     * Close-callback id of the fetch task dialog; a non-null return snapshots the current versions
     * and starts the progress bar.
     */
    public static final String RETURN_FETCH_DATA = "RETURN_FETCH_DATA";
    /**
     * Confirm-callback id of the "enable now?" prompt shown after a successful save of a disabled
     * scheme.
     */
    public static final String CHANGE_ENABLE = "changeEnable";
    public static final String OUTPUTFIELD_INDEX = "outputField_index";


    /**
     * Runs before the form is shown, so every handler below depends on these registrations: row
     * clicks re-sync output fields, progress ticks poll for new versions, and clicks on
     * data_version open the version picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid eg = this.getControl("data_entry");
        eg.addRowClickListener(this);
        // The same local is reused for the second grid, where only hyperlink clicks are observed.
        eg = this.getControl("output_fields_entry");
        eg.addHyperClickListener(this);
        // 绑定所有单据标题栏、表体工具条的点击事件。
        this.addItemClickListeners("tbmain", "advcontoolbar", "data_entry_toolbarap");
        this.addClickListeners("data_version");
        ProgressBar bar = this.getControl("progressbarap");
        // Each progress tick calls onProgress, which polls through timerRefresh until the versions
        // change.
        bar.addProgressListener(this);
    }

    /**
     * A new scheme may still pick its number and data collection; the progress bar stays hidden
     * until a fetch starts it.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        IFormView view = this.getView();
        view.setEnable(Boolean.TRUE, "number", "data_collection");
        view.setVisible(Boolean.FALSE, "progressbarap");
    }

    /**
     * 在loadData方法执行后触发，执行业务数据加载到模型之后的事件
     */
    @Override
    public void afterLoadData(EventObject e) {
        // A loaded scheme keeps its number and collection; afterBindData may also lock the
        // collection when the scheme is enabled.
        this.getView().setEnable(Boolean.FALSE, "number", "data_collection");
        this.getView().setVisible(Boolean.FALSE, "progressbarap");
    }


    /**
     * Reconciles the stored data rows with the collection's currently enabled sync parameters:
     * stale rows are removed and missing parameters get new rows. It then picks versions, makes
     * row 0 current, restores the hierarchy switch and fills the output fields if that grid is
     * empty. Finally the model is marked unchanged, so this reconciliation alone does not count as
     * an edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object dataCollection = model.getValue("data_collection");
        //状态为已启用，不可修改
        String enable = (String) model.getValue("enable");
        // Only the string "1" locks the collection; a null or "0" value leaves it editable.
        if ("1".equals(enable)) {
            view.setEnable(Boolean.FALSE, "data_collection");
        }
        //数据集合已经填值时，系统自动添加可用同步参数明细行
        if (dataCollection != null) {
            Long dataCollectionId = ((DynamicObject) dataCollection).getLong("id");
            String selectField = "id, number, name, tablenumber, tablename";
            QFilter syncParamFilter = new QFilter("datacollection", "=", dataCollectionId);
            syncParamFilter.and(new QFilter("enable", "=", "1"));
            final DynamicObjectCollection syncParamDynCollection = QueryServiceHelper.query("fsa_syncparam",
                    selectField, new QFilter[]{syncParamFilter});
            // With no enabled parameters every stored row is cleared and the method returns early,
            // skipping version selection, output setup and the unchanged flag at the end.
            if (syncParamDynCollection.isEmpty()) {
                model.getEntryEntity("data_entry").clear();
                return;
            }
            //①查询出所有可用的同步参数，将需要删除的记录放到deleteList里面, 同时将已经存在的记录放到existingParamIds里面
            Set<Long> newQueryParamIDs = new LinkedHashSet<>(10);
            for (DynamicObject dyn : syncParamDynCollection) {
                newQueryParamIDs.add(dyn.getLong("id"));
            }
            List<Integer> deleteList = new ArrayList<>(10);
            Set<Long> existingParamIds = new HashSet<Long>(10);
            int idx = 0;
            for (DynamicObject dyn : model.getEntryEntity("data_entry")) {
                Long paramId;
                // Each stored row must reference a sync parameter; a row whose parameter is no
                // longer enabled is recorded by its index, any other row's parameter id is kept as
                // already present.
                if (!newQueryParamIDs.contains(paramId = dyn.getDynamicObject("data_sync_param").getLong("id"))) {
                    deleteList.add(idx);
                } else {
                    existingParamIds.add(paramId);
                }
                idx++;
            }
            //②初始化，删除所有删除的行
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            // Removals and new rows are made between beginInit and endInit, the model's init mode,
            // and the grid is redrawn once by the updateView call that follows.
            abstractModel.beginInit();
            if (!deleteList.isEmpty()) {
                // Indices are removed from highest to lowest so earlier removals do not shift
                // later ones; removing 1 then 3 in ascending order would really drop the row that
                // began at index 4.
                Collections.reverse(deleteList);//先删除后面的，再删除前面的
                for (final int i : deleteList) {
                    model.getEntryEntity("data_entry").remove(i);
                }
            }
            //③计算出多出的同步参数，添加到entity和rowparamid
            newQueryParamIDs.removeAll(existingParamIds);
            // Maps each new row index to its parameter id; serialized into dyn_load_param so
            // beforeDoOperation can recreate these trailing rows when the scheme is saved.
            Map<Integer,Long> rowParamIdMap = new LinkedHashMap<Integer,Long>(newQueryParamIDs.size());
            for (Long newParamId : newQueryParamIDs) {
                int newEntryRow = model.createNewEntryRow("data_entry");
                model.setValue("data_sync_param", newParamId, newEntryRow);
                //新建行与同步参数的对应关系需要进行缓存
                rowParamIdMap.put(newEntryRow, newParamId);
            }
            // The cache entry is only written when rows were added; propertyChanged on
            // data_collection discards it.
            if (!rowParamIdMap.isEmpty()) {
                this.getPageCache().put("dyn_load_param", FSAJSONUtils.toJsonString(rowParamIdMap));
            }
            abstractModel.endInit();
            view.updateView("data_entry");//这个刷新不影响已经设置的输出字段清单
            //如果数据源是参数文件，则将是否导各年数据设置为不可用
            String dataSrcType = ((DynamicObject) dataCollection).getString("datasrctype");
            // Parameter-file sources do not allow the all-years export switch.
            if ("fileParamSource".equals(dataSrcType)) {
                view.setEnable(Boolean.FALSE, "alldata");
            }
        }
        // Passing null picks a version for every data row, not just one.
        this.setDataVersion(null);
        // Row 0 is made current so the hierarchy cache key and export_alldata read by
        // refreshOutputFieldList refer to the first data row.
        model.setEntryCurrentRowIndex("data_entry", 0);
        this.linkageIfHierarchy();
        final DynamicObjectCollection entryEntity = model.getEntryEntity("output_fields_entry");
        // Output fields are rebuilt only when a collection is set and the grid exists but is
        // empty; the argument 0 selects the rebuild branch of refreshOutputFieldList.
        if (dataCollection != null && (entryEntity != null) && entryEntity.isEmpty()) {
            refreshOutputFieldList(0);
        }
        model.setDataChanged(false);
    }

    /**
     * With null it picks a version for every data row; with an index it clears that row's version
     * and picks only for it. For each row it asks FSADataversionUtils for the parameter's enabled
     * versions and takes the first one not in the banned set parsed from disable_versions_tag, or
     * the first listed when nothing is banned. Example: versions [30, 20, 10] with banned {30}
     * gives 20. When every version is banned or none exist, the all-rows path keeps the row's
     * previous value while the single-row path leaves it blank. The grid is redrawn at the end.
     */
    private void setDataVersion(final Integer row) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (row == null) {
            final int entryRowCount = model.getEntryRowCount("data_entry");
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            abstractModel.beginInit();
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject dyn = model.getEntryRowEntity("data_entry", i);
                long syncParamId = dyn.getDynamicObject("data_sync_param").getLong("id");
                // 先查询有效的数据版本，没有就置为空
                List<Long> versionList = FSADataversionUtils.getEnableVersion(syncParamId, null, false);
                // disable_versions_tag holds the JSON of an FSADataVersionQueryFilterModel,
                // written by closedCallBack from the version picker's result.
                String disableVersions =  (String)dyn.get("disable_versions_tag");
                if (versionList != null && versionList.size() > 0) {
                    if (StringUtils.isNotEmpty(disableVersions)) {
                        FSADataVersionQueryFilterModel versionQueryFilterModel = FSAJSONUtils.cast(disableVersions, FSADataVersionQueryFilterModel.class);
                        if (versionQueryFilterModel != null) {
                            final Set<Long> disableVersionSet = versionQueryFilterModel.getBanVersionSet();
                            if (disableVersionSet != null && disableVersionSet.size() > 0) {
                                for (int j = 0; j < versionList.size(); ++j) {
                                    final Long version = versionList.get(j);
                                    if (!disableVersionSet.contains(version)) {
                                        dyn.set("data_version", versionList.get(j));
                                        break;
                                    }
                                }
                            } else {
                                dyn.set("data_version", versionList.get(0));
                            }
                        } else {
                            dyn.set("data_version", versionList.get(0));
                        }
                    } else {
                        dyn.set("data_version", versionList.get(0));
                    }
                }
            }
            abstractModel.endInit();
        } else {
            DynamicObject entryRowEntity = model.getEntryRowEntity("data_entry", row);
            // Cleared before the lookup so a row whose versions are all banned or missing ends up
            // with no version.
            entryRowEntity.set("data_version","");
            long syncParamId = entryRowEntity.getDynamicObject("data_sync_param").getLong("id");
            // 先查询有效的数据版本，没有就置为空
            List<Long> versionList = FSADataversionUtils.getEnableVersion(syncParamId, null, false);
            String disableVersions =  (String)entryRowEntity.get("disable_versions_tag");
            Set<Long> disableVersionSet = null;
            if (StringUtils.isNotEmpty(disableVersions)) {
                FSADataVersionQueryFilterModel versionQueryFilterModel = FSAJSONUtils.cast(disableVersions, FSADataVersionQueryFilterModel.class);
                disableVersionSet = versionQueryFilterModel.getBanVersionSet();
            }
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            abstractModel.beginInit();
            if(versionList != null && versionList.size() > 0){
                if (disableVersionSet != null && disableVersionSet.size() > 0) {
                    for (int i = 0; i < versionList.size(); ++i) {
                        final Long version = versionList.get(i);
                        if (!disableVersionSet.contains(version)) {
                            entryRowEntity.set("data_version", versionList.get(i));
                            break;
                        }
                    }
                } else {
                    entryRowEntity.set("data_version", versionList.get(0));
                }
            }
            abstractModel.endInit();
        }
        // Redraw happens in both branches so the picked versions appear in the grid.
        view.updateView("data_entry");

    }

    /**
     * 属性被更改之后触发，比如标题变化、编码变化、单据状态变化触发的事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "data_collection":
                // restoreBySystem is set by confirmCallBack just before it writes the old
                // collection back after a No; that change must not open another confirmation, so
                // it is skipped here.
                if (!"1".equals(this.getPageCache().get("restoreBySystem"))) {
                    // The model already holds the new collection; the old value is only needed to
                    // restore it if the user declines.
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    if (oldValue != null) {
                        //跳出窗口，由用户自己选择是否切换，false则还原为旧的值
                        Long dataCollectionId = ((DynamicObject) oldValue).getLong("id");
                        // The old collection id travels as the custom value so confirmCallBack can
                        // write it back on No, or call showData on Yes.
                        view.showConfirm(ResManager.loadKDString("切换数据集合，将清空数据集合展示输出设置的内容，是否确认操作？",
                                        "FSADataSchemeFormPlugin_10", "data-fsa-formplugin", new Object[0]),
                                null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("data_collection", this), null,
                                dataCollectionId.toString());
                    } else {
                        // Choosing a collection when none was set needs no confirmation, so rows
                        // and output fields are rebuilt at once.
                        this.showData();//重新查询同步参数
                    }
                }
                // Both keys are removed on every collection change: the restore flag suppresses
                // only one pass, and the cached row-to-parameter map belongs to the previous
                // collection's rows.
                getPageCache().remove("restoreBySystem");
                getPageCache().remove("dyn_load_param");
                //如果数据源是参数文件，则将是否导各年数据设置为不可用
                Object dataCollection = model.getValue("data_collection");
                // A cleared collection has no source type.
                String dataSrcType = dataCollection == null ? null : ((DynamicObject) dataCollection).getString("datasrctype");
                if ("fileParamSource".equals(dataSrcType)) {
                    view.setEnable(Boolean.FALSE, "alldata");
                }
                break;
            case "if_output_hierarchy":
                // The boolean switch is stored on each output row as the string "1" or "0".
                String ifHierarchy = ((Boolean) model.getValue("if_output_hierarchy")) ? "1" : "0";
                int entryRowCount = model.getEntryRowCount("output_fields_entry");
                for (int i = 0; i < entryRowCount; i++) {
                    String dimType = (String) model.getValue("dim_type", i);
                    // Measure and date dimension rows keep their own if_hierarchy value; every
                    // other row follows the header switch.
                    if (!FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType) && !FSADimensionTypeEnum.DATE_DIM.getCodeString().equals(dimType)) {
                        model.setValue("if_hierarchy", ifHierarchy, i);
                    }
                }
                //②缓存或删除当前行的层级标记
                if ("1".equals(ifHierarchy)) {
                    // The key carries the current data row index, e.g. page_cache_if_hierarchy2
                    // for row 2, so each data row remembers its own switch; refreshOutputFieldList
                    // reads it back when rebuilding.
                    this.getPageCache().put("page_cache_if_hierarchy" + this.getModel().getEntryCurrentRowIndex("data_entry"), "true");
                } else {
                    this.getPageCache().remove("page_cache_if_hierarchy" + this.getModel().getEntryCurrentRowIndex("data_entry"));
                }
                break;
            // Copies the header value into the current data row's export_alldata;
            // refreshOutputFieldList copies it back to the header when the output fields are
            // refreshed.
            case "alldata":
                int dataEntryRowCount = model.getEntryRowCount("data_entry");
                if (dataEntryRowCount == 0) {
                    break;
                }
                //维护数据源明细行“是否导各年数据”字段
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("data_entry");
                //如果有选择行
                EntryGrid entryGrid = this.getControl("data_entry");
                // Without a selected row the header change is not stored on any data row.
                if (entryGrid.getSelectRows().length != 0) {
                    model.setValue("export_alldata", model.getValue("alldata"), entryCurrentRowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return void
     * @Description 根据所选数据集合，查询可用数据集合参数信息，展示到数据源参数信息列表
     * @Param
     **/
    private void showData() {
        IDataModel model = this.getModel();
        //根据所选数据集合，自动带出其对应的同步参数——将其设置到同步表格中
        //更新同步表格
        DynamicObject dataCollection =(DynamicObject) model.getValue("data_collection");
        // 数据集合被清空时没有同步参数
        long dataCollectionId = dataCollection == null ? 0L : dataCollection.getLong("id");
        String selectField = "id, number, name, tablename, tablenumber";
        QFilter syncParamFilter = new QFilter("datacollection", "=", dataCollectionId);
        syncParamFilter.and(new QFilter("enable", "=", '1'));
        final DynamicObjectCollection syncParamDynCollection = QueryServiceHelper.query("fsa_syncparam",
                selectField, new QFilter[]{syncParamFilter}, "createtime desc");

        // All existing rows are dropped first, so any versions or filters set on them are lost.
        model.deleteEntryData("data_entry");
        for (DynamicObject syncDynObj : syncParamDynCollection) {
            int dataEntryRow = model.createNewEntryRow("data_entry");
            model.setValue("data_sync_param", syncDynObj.getString("id"), dataEntryRow);
        }
        this.setDataVersion(null);
        model.setEntryCurrentRowIndex("data_entry", 0);
        this.refreshOutputFieldList(0);
    }

    /**
     * 调用不需要回传值的会话窗口后，回调方法
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (evt.getActionId()) {
            case RETURN_FETCH_DATA:
                // Joins each row's version with '|', e.g. versions 20 and 10 give "20|10|";
                // timerRefresh compares a fresh snapshot with this string and stops the bar once
                // they differ.
                if (returnData != null) {//不为空说明取数成功
                    ProgressBar bar = this.getControl("progressbarap");
                    StringBuilder dataVersionBuilder = new StringBuilder();
                    EntryGrid entryGrid = this.getControl("data_entry");
                    for (DynamicObject dataEntity : entryGrid.getEntryData().getDataEntitys()) {
                        final String dataVersion = dataEntity.getString("data_version");
                        dataVersionBuilder.append(dataVersion).append('|');
                    }
                    this.getPageCache().put("page_cache_all_dataversion", dataVersionBuilder.toString());
                    bar.start();
                }
                break;
            case RETURN_DATAVERSION:
                // Closing the picker without a result re-picks the current row's version from its
                // existing filter.
                if(returnData == null) {
                    int currentRow = model.getEntryCurrentRowIndex("data_entry");
                    this.setDataVersion(currentRow);
                    return;
                }
                // cache_data_version_filter accumulates a JSON map from sync parameter id to
                // filter JSON across picker uses; beforeDoOperation pushes it to the cache service
                // on save.
                String dataVersionFilters = getPageCache().get("cache_data_version_filter");
                Map<Long, String> dataVersionFilterMap;
                if (StringUtils.isNotEmpty(dataVersionFilters)) {
                    dataVersionFilterMap = (Map<Long, String>)FSAJSONUtils.cast(dataVersionFilters, Map.class);
                } else {
                    dataVersionFilterMap = new HashMap<>(10);
                }
                final int entryCurrentRowIndex = model.getEntryCurrentRowIndex("data_entry");
                String dataVersionModel = (String)returnData;
                // use_latest_version is only updated when the picker returns a non-empty filter.
                if (StringUtils.isNotEmpty(dataVersionModel)) {
                    FSADataVersionQueryFilterModel dataVersionSetModel = FSAJSONUtils.cast(dataVersionModel, FSADataVersionQueryFilterModel.class);
                    if(dataVersionSetModel != null && dataVersionSetModel.getUseLatestVersion()) {
                        model.setValue("use_latest_version", 1,entryCurrentRowIndex);
                    } else{
                        model.setValue("use_latest_version", 0,entryCurrentRowIndex);
                    }
                }
                model.setValue("disable_versions_tag", dataVersionModel, entryCurrentRowIndex);
                // data_version_row was stored by click when the picker opened and must be present
                // here, since parseInt fails on a missing value.
                String row = this.getPageCache().get("data_version_row");
                int selectRow = Integer.parseInt(row);
                //刷新界面
                this.setDataVersion(selectRow);
                model.setEntryCurrentRowIndex("data_entry", selectRow);

                // Keyed by parameter id, so a later pick for the same parameter replaces the
                // earlier filter.
                final Long syncParamId = ((DynamicObject)model.getValue("data_sync_param", selectRow)).getLong("id");
                dataVersionFilterMap.put(syncParamId, dataVersionModel);
                this.getPageCache().put("cache_data_version_filter", FSAJSONUtils.toJsonString(dataVersionFilterMap));
                break;
            default:
                break;
        }

    }

    /**
     * 执行工具栏按钮之前事件，比如保存、提交、删除等
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final Object source = args.getSource();
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final String saveAndNewCache = this.getPageCache().get("SaveAndNew");
        if (source instanceof Save && "saveandqing".equals(((Save)source).getOperateKey())) {
            String tips = FSADataCollectionHelper.preJudgeDataCollection((Long) this.getModel().getValue("data_collection_id"));
            if(StringUtils.isNotEmpty(tips)) {
                args.setCancel(true);
                return;
            }
            final Long schemeId = (Long)model.getValue("id");
            // An id of 0 means the scheme has not been saved yet.
            if (schemeId.equals(0L)) {
                args.setCancel(true);
                return;
            }
            final EntryGrid entryGrid = this.getControl("data_entry");
            final int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                args.setCancel(true);
                return;
            }
            DynamicObject dataEntry = model.getEntryEntity("data_entry").get(selectRows[0]);
            final String tableNumber = dataEntry.getDynamicObject("data_sync_param").getString("tablenumber");
            final String dataVersion = dataEntry.getString("data_version");
            if (StringUtils.isEmpty(tableNumber) || StringUtils.isEmpty(dataVersion)) {
                args.setCancel(true);
                return;
            }
            final String enable = (String)model.getValue("enable");
            // Only a disabled scheme ("0") is blocked; a null value passes this check.
            if ("0".equals(enable)) {
                args.setCancel(true);
                return;
            }
        }
        // While the flag is set New is refused; confirmCallBack clears the flag before it invokes
        // the carried "new" operation, so that call gets through.
        if ((source instanceof New) && StringUtils.isNotEmpty(saveAndNewCache)) {
            args.setCancel(true);
            return;
        }
        if (source instanceof SaveAndNew) {
            // The flag is cleared again in afterDoOperation when no enable prompt is shown, or in
            // confirmCallBack after the prompt is answered.
            this.getPageCache().put("SaveAndNew", "1");
        }
        if (source instanceof Save) {
            Long schemeId = (Long)model.getValue("id");
            String dataVersionFilter = this.getPageCache().get("cache_data_version_filter");
            if (StringUtils.isNotEmpty(dataVersionFilter)) {
                final Map<Long, String> dataVersionFilterMap = (Map<Long, String>)FSAJSONUtils.cast(dataVersionFilter, Map.class);
                if(dataVersionFilterMap != null && dataVersionFilterMap.size() > 0) {
                    // Each cached filter is sent to the version filter cache service keyed by
                    // scheme id and sync parameter id.
                    for (Map.Entry<Long, String> dataVersions : dataVersionFilterMap.entrySet()) {
                        FSADataCacheMgr.instance.getFSADataVersionQueryFilterCacheService().updataFSADataVersionQueryFilterCacheService(schemeId, dataVersions.getKey(), dataVersions.getValue());
                    }
                }
            }
            // Present only when afterBindData appended rows for newly enabled parameters.
            String dynLoadParamString = this.getPageCache().get("dyn_load_param");
            if (StringUtils.isNotEmpty(dynLoadParamString)) {
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("data_entry");
                HashMap<Integer,Long> rowParamMap =
                        (HashMap<Integer, Long>)FSAJSONUtils.cast(dynLoadParamString, HashMap.class);
                AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
                abstractModel.beginInit();
                if (rowParamMap != null && rowParamMap.size() > 0) {
                    //先将原来的行删除
                    int entryRowCnt = model.getEntryRowCount("data_entry");
                    // Deletes as many trailing rows as the map has entries, since afterBindData
                    // appended the new rows at the end; e.g. 5 rows with 2 cached entries removes
                    // rows 4 and 3.
                    for (int i = 1; i<= rowParamMap.size(); i++) {
                        model.deleteEntryRow("data_entry", entryRowCnt - i);
                    }
                    //再新增行
                    int rowSize = rowParamMap.size();
                    // Recreates the same number of rows, which get the same indices as the deleted
                    // ones, so the map is looked up by the new row index to restore each row's
                    // parameter.
                    for (int i = 0; i<rowSize; i++) {
                        int newEntryRow = model.createNewEntryRow("data_entry");
                        model.setValue("data_sync_param", rowParamMap.get(newEntryRow), newEntryRow);
                    }

                    //保存完后清空缓存
                    getPageCache().remove("dyn_load_param");
                }
                abstractModel.endInit();
                view.updateView("data_entry");//这个刷新不影响已经设置的输出字段清单
                // After the rebuild, versions are re-picked, the previous current row is restored
                // and the output fields are rebuilt from the collection.
                this.setDataVersion(null);
                model.setEntryCurrentRowIndex("data_entry", entryCurrentRowIndex);
                this.refreshOutputFieldList(0);
                view.updateView("output_fields_entry");
            }

        }

    }

    /**
     * After a successful operation on a disabled scheme, SaveAndNew and the save key both ask
     * whether to enable it; only the SaveAndNew prompt carries "new" as the custom value, so
     * confirmCallBack opens a new form after the answer. Every other successful operation clears
     * the SaveAndNew flag.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final String enable = (String) model.getValue("enable");
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if ((afterDoOperationEventArgs.getSource() instanceof SaveAndNew) && "0".equals(enable)) {
                view.showConfirm(ResManager.loadKDString("保存成功，是否马上启用？", "FSADataSchemeFormPlugin_1", "data-fsa-formplugin", new Object[0]),
                        null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CHANGE_ENABLE, this),
                        null, "new");
            } else if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && "0".equals(enable)) {
                view.showConfirm(ResManager.loadKDString("保存成功，是否马上启用？", "FSADataSchemeFormPlugin_1", "data-fsa-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_ENABLE, this));
            } else {
                this.getPageCache().remove("SaveAndNew");
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String actionId = mbce.getCallBackId();
        if (CHANGE_ENABLE.equals(actionId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                // Loads the stored scheme so only its enable field changes in the save,
                // independent of unsaved edits on the form.
                DynamicObject analySchemeDynObj = BusinessDataReader.loadSingle(this.getModel().getValue("id"),
                        EntityMetadataCache.getDataEntityType("fsa_data_scheme"));
                // The form shows enabled before the save returns; the model is marked unchanged
                // only when the saved object reports enable "1".
                model.setValue("enable", "1");
                analySchemeDynObj.set("enable", "1");
                final Object[] result = SaveServiceHelper.save(new DynamicObject[]{analySchemeDynObj});
                if (result != null && "1".equalsIgnoreCase(((DynamicObject) result[0]).getString("enable"))) {
                    model.setValue("enable", "1");
                    model.setDataChanged(false);
                    view.showSuccessNotification(ResManager.loadKDString("启动成功",
                            "FSADataSchemeFormPlugin_9",  "data-fsa-formplugin", new Object[0]));
                }
            }
            // Runs whether the answer was Yes or No: a carried operation ("new" after save and
            // new) clears the SaveAndNew flag first so beforeDoOperation lets it run.
            String operaValue = mbce.getCustomVaule();
            if (StringUtils.isNotEmpty(operaValue)) {
                this.getPageCache().remove("SaveAndNew");
                view.invokeOperation(operaValue);
            }
        } else if ("data_collection".equalsIgnoreCase(actionId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                this.getPageCache().remove("restoreBySystem");
                this.showData();//重新查询同步参数
            } else {
                this.getPageCache().put("restoreBySystem", "1");
                model.setValue("data_collection", mbce.getCustomVaule());
            }
        } else if ("callbackSaveSchema".equalsIgnoreCase(actionId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                view.invokeOperation("save");
            }
        }
    }

    /**
     * 表体行点击事件实现
     */
    @Override
    public void entryRowClick(final RowClickEvent evt) {
        final int outputFieldsRow = this.getModel().getEntryRowCount("output_fields_entry");
        this.refreshOutputFieldList(outputFieldsRow);
    }

    /**
     * Works in two modes chosen by the row count. With 0 it clears the output grid and rebuilds it
     * from the collection's dataentryentity rows, restores the header hierarchy switch from the
     * page cache of the current data row, locks if_hierarchy for measure rows and rows without a
     * source number, and gives data dimension rows the cached flag. With a count n it re-derives
     * the header switch from the grid and re-applies the locks to the first n rows. Both modes end
     * by copying the current data row's export_alldata into the header alldata field.
     */
    protected void refreshOutputFieldList(final int outputFieldsRow) {
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        if (model.getEntryEntity("output_fields_entry") == null) {
            return;
        }
        if (outputFieldsRow == 0) {
            model.getEntryEntity("output_fields_entry").clear();
            final String ifHierarchy = StringUtils.isEmpty(this.getPageCache()
                    .get("page_cache_if_hierarchy" + model.getEntryCurrentRowIndex("data_entry"))) ? "0" : "1";
            model.setValue("if_output_hierarchy", "1".equals(ifHierarchy));
            //从数据集合的维度，维度名称，维度编码分录行进行初始化
            DynamicObject dataCollection =(DynamicObject) model.getValue("data_collection");
            // 数据集合被清空时没有输出字段
            DynamicObjectCollection dataentryDynCol = dataCollection == null ? new DynamicObjectCollection()
                    : dataCollection.getDynamicObjectCollection("dataentryentity");
            for (DynamicObject dataEntry : dataentryDynCol) {
                final String dimType = dataEntry.getString("dimtype");
                final String srcNumber = dataEntry.getString("srcnumber");
                final int outputFieldRow = model.createNewEntryRow("output_fields_entry");
                model.setValue("dim_name", dataEntry.getString("dimname"), outputFieldRow);
                model.setValue("dim_number", dataEntry.getString("dimnumber"), outputFieldRow);
                model.setValue("dim_type", dimType, outputFieldRow);
                model.setValue("src_number", srcNumber, outputFieldRow);
                // Measure rows and rows with no source number cannot be shown as hierarchies, so
                // their if_hierarchy cell is locked.
                if (FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType) || StringUtils.isEmpty(srcNumber)) {
                    view.setEnable(Boolean.FALSE, outputFieldRow, "if_hierarchy");
                }
                if (FSADimensionTypeEnum.DATA_DIM.getCodeString().equals(dimType)) {
                    model.setValue("if_hierarchy", ifHierarchy, outputFieldRow);
                }
            }
        } else {
            // Header switch follows the first data dimension row before locks are re-applied.
            this.linkageIfHierarchy();
            for (int i = 0; i < outputFieldsRow; i++) {
                final String dimType = (String) model.getValue("dim_type", i);
                final String srcNumber = (String) model.getValue("src_number", i);
                // Locks are cell states on the view, so they are set again here for the existing
                // rows.
                if (dimType.equals(FSADimensionTypeEnum.MEASURE_DIM.getCodeString()) || StringUtils.isEmpty(srcNumber)) {
                    view.setEnable(Boolean.FALSE, i, "if_hierarchy");
                }
            }
        }
        final int entryCurrentRowIndex = model.getEntryCurrentRowIndex("data_entry");
        //维护数据源明细行“是否导各年数据”字段
        model.setValue("alldata", model.getValue("export_alldata", entryCurrentRowIndex));
    }

    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * 工具栏点击事件，根据key值判断执行哪个操作
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        String operationKey = evt.getItemKey();
        if (operationKey.equalsIgnoreCase("bar_close")) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object sourceFlag = view.getFormShowParameter().getCustomParam("easyModeSource");
        // A missing easyModeSource parameter counts as false.
        boolean easyModeSource = sourceFlag != null && (Boolean) sourceFlag;
        boolean easySourceAndHasPermission =  easyModeSource && this.hasEasyModePermission();
        DynamicObject dataCollection = (DynamicObject) model.getValue("data_collection");
        final Long schemeId = (Long)model.getValue("id");
        if (schemeId.equals(0L) && !operationKey.equalsIgnoreCase("saveandnew") && !operationKey.equalsIgnoreCase("bar_save")) {
            view.showTipNotification(ResManager.loadKDString("请先保存数据方案信息。",
                    "FSADataSchemeFormPlugin_12", "data-fsa-formplugin", new Object[0]));
            return;
        }
        EntryGrid entryGrid = this.getControl("data_entry");
        switch (operationKey) {
            case "fetch_data":
                String tips = FSADataCollectionHelper.preJudgeDataCollection((Long) this.getModel().getValue("data_collection_id"));
                if(StringUtils.isNotEmpty(tips)) {
                    view.showTipNotification(tips);
                    return;
                }
                //执行取数
                if (!easyModeSource && FSAPermissionUtil.hasSpecificPerm(view, "fsa_data_scheme", "2/F11GP8ZICX") || easySourceAndHasPermission) {
                    final int[] selectRows = entryGrid.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        view.showTipNotification(ResManager.loadKDString("请选择一条可用数据。",
                                "FSADataSchemeFormPlugin_2", "data-fsa-formplugin", new Object[0]));
                        return;
                    }
                    // Only the first selected row is used even when several are selected.
                    int selectRow = selectRows[0];
                    DynamicObject syncParam = (DynamicObject)model.getValue("data_sync_param", selectRow);
                    long syncParamId = syncParam.getLong("id");
                    FormShowParameter formShow = new FormShowParameter();
                    // The dialog returns through RETURN_FETCH_DATA, where a non-null result starts
                    // the progress polling.
                    formShow.setCloseCallBack(new CloseCallBack(this, FSADataSchemeFormPlugin.RETURN_FETCH_DATA));
                    formShow.setFormId("fsa_syncparamtask");
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    formShow.getCustomParams().put("syncparam_id", syncParamId);
                    view.showForm(formShow);
                }
                break;
            case "check_data":
                //透视数据
                if (!easyModeSource && FSAPermissionUtil.hasSpecificPerm(view, "fsa_data_scheme", "2/F14J2MUC/+") || easySourceAndHasPermission) {
                    final int[] selectRows = entryGrid.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        view.showTipNotification(ResManager.loadKDString("请选择一条可用数据。",
                                "FSADataSchemeFormPlugin_2", "data-fsa-formplugin", new Object[0]));
                        return;
                    }
                    int selectRow = selectRows[0];
                    DynamicObject syncParam = (DynamicObject) model.getValue("data_sync_param", selectRow);
                    Long syncParamId = syncParam.getLong("id");
                    String tableNumber = syncParam.getString("tablenumber");
                    String tableName = syncParam.getString("tablename");
                    // The table number is turned into an entity name by buildEntityName before the
                    // preview opens.
                    if (StringUtils.isNotEmpty(tableNumber)) {
                        String disableVersions = (String) model.getValue("disable_versions_tag", selectRow);
                        this.checkData(FSACommonConstant.buildEntityName(tableNumber), tableName, syncParamId, disableVersions);
                    } else {
                        view.showTipNotification(ResManager.loadKDString("同步参数没有绑定对应的数据表。",
                                "FSADataSchemeFormPlugin_3", "data-fsa-formplugin", new Object[0]));
                        view.updateView("data_entry");
                    }
                }
                break;
            case "qing_provider":
                if (!easyModeSource && FSAPermissionUtil.hasSpecificPerm(view, "fsa_data_scheme", "2/F17MFH+I8Q") || easySourceAndHasPermission) {
                    String enable = (String) model.getValue("enable");
                    if ("0".equals(enable)) {
                        view.showTipNotification(ResManager.loadKDString("当前方案未启用，请先启用方案。",
                                "FSADataSchemeFormPlugin_17", "data-fsa-formplugin", new Object[0]));
                        return;
                    }
                    String tips2 = FSADataCollectionHelper.preJudgeDataCollection((Long) this.getModel().getValue("data_collection_id"));
                    if(StringUtils.isNotEmpty(tips2)) {
                        view.showTipNotification(tips2);
                        return;
                    }
                    // Only sources of type bcmParamSource, compared ignoring case, may open the
                    // analysis view.
                    String dataSrcType = dataCollection.getString("datasrctype");
                    if(!"bcmParamSource".equalsIgnoreCase(dataSrcType)){
                        view.showTipNotification(ResManager.loadKDString("导入离线数据类型暂不支持轻分析看板。",
                                "FSADataSchemeFormPlugin_19", "data-fsa-formplugin", new Object[0]));
                        return;
                    }
                    this.redirectToQing();
                }
                break;
            case "refresh_entry":
                // A manual refresh reuses the polling logic, so it also re-picks versions and may
                // stop the progress bar.
                this.timerRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the dynamic data preview in a new main tab for the given entity and sync parameter,
     * passing the header alldata value and the row's version filter; with no filter it sends no
     * banned versions and asks for the latest version. It also attaches the id and version of the
     * newest sync task of the three listed types that is still processing, if one exists.
     */
    private void checkData(final String number,final String tableName, final Long syncParamId, final String disableVersions) {
        //correct table fields if necessary
        FSACorrectFieldUtil.correctFieldIfMissed(number, tableName);
        //透视数据
        IFormView view = this.getView();
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("fsa_dynamicdatapreview");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setCustomParam("number", number);
        rsp.setCustomParam("rptdatasyncparam", syncParamId);
        rsp.setCustomParam("alldata", getModel().getValue("alldata"));
        if (StringUtils.isEmpty(disableVersions)) {
            rsp.setCustomParam("disable_versions", null);
            rsp.setCustomParam("use_latest_version", Boolean.TRUE);
        } else {
            final FSADataVersionQueryFilterModel versionQueryFilterModel = FSAJSONUtils.cast(disableVersions, FSADataVersionQueryFilterModel.class);
            final Set<Long> disableVersionSet = versionQueryFilterModel.getBanVersionSet();
            final Boolean useLatestVersion = versionQueryFilterModel.getUseLatestVersion();
            rsp.setCustomParam("disable_versions", disableVersionSet);
            rsp.setCustomParam("use_latest_version", useLatestVersion);
        }
        // Task types are matched as strings of the enum values, since the filter compares them
        // with "in".
        List<String> taskType = new ArrayList<>(3);
        taskType.add(String.valueOf(FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task.getValue()));
        taskType.add(String.valueOf(FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task.getValue()));
        taskType.add(String.valueOf(FSAWorkTaskTypeEnum.File_Upload_Data_Task.getValue()));
        QFilter filter = new QFilter("rptdatasyncparam", "=", syncParamId)
                .and("tasktype", "in", taskType)
                .and("status", "=", FSAStatusEnum.PROCESSING.getCodeString());
        // Sorted by createtime descending with a limit of 1, so only the newest processing task is
        // returned.
        final DynamicObjectCollection col = QueryServiceHelper.query("fsa_rptdata_synctask", "id,version",
                filter.toArray(), "createtime desc", 1);
        if (col != null && !col.isEmpty()) {
            final DynamicObject dyObj = col.get(0);
            rsp.setCustomParam("datasynctask", dyObj.getLong("id"));
            rsp.setCustomParam("version", dyObj.getString("version"));
        }
        rsp.setParentFormId(view.getFormShowParameter().getFormId());
        view.showForm(rsp);
    }

    /**
     * Opens the fsa_rptfacts_qing form for the first selected data row once it has both a table
     * number and a version. The scheme and parameter ids are joined as schemeId&&syncParamId, e.g.
     * 100&&200, under the key "cacheParam.", the table number becomes the caption, and the easy
     * mode permission decides hasRight.
     */
    private void redirectToQing() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long schemeId = (Long) model.getValue("id");
        EntryGrid entryGrid = this.getControl("data_entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            DynamicObject syncParam = model.getEntryEntity("data_entry").get(selectRows[0]).getDynamicObject("data_sync_param");
            long syncParamId = syncParam.getLong("id");
            DynamicObject dataEntry = model.getEntryEntity("data_entry").get(selectRows[0]);
            final String tableNumber = dataEntry.getDynamicObject("data_sync_param").getString("tablenumber");
            final String dataVersion = dataEntry.getString("data_version");
            if (StringUtils.isEmpty(tableNumber)) {
                view.showTipNotification(ResManager.loadKDString("该可用同步参数没有对应的数据表。",
                        "FSADataSchemeFormPlugin_7", "data-fsa-formplugin", new Object[0]));
                view.updateView("data_entry");
                return;
            }
            if (StringUtils.isEmpty(dataVersion)) {
                view.showTipNotification(ResManager.loadKDString("该同步参数未取数或数据版本都已被禁用。",
                        "FSADataSchemeFormPlugin_18", "data-fsa-formplugin", new Object[0]));
                view.updateView("data_entry");
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            String paramStr = schemeId + "&&" + syncParamId;
            fsp.setFormId("fsa_rptfacts_qing");
            fsp.setCustomParam("cacheParam.", paramStr);
            fsp.setCaption(tableNumber);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setHasRight(FSAPermissionUtil.hasSpecificPerm("fsa_easy_mode", "23TJUJAFMP3U"));
            view.showForm(fsp);
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择一条可用数据。",
                    "FSADataSchemeFormPlugin_2", "data-fsa-formplugin", new Object[0]));
        }
    }

    /**
     * Handles clicks on the data_version field only: the current row index is cached as
     * data_version_row and the version picker opens as a modal with the row's filter, parameter id
     * and table number.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "data_version":
                int entryCurrIndex = model.getEntryCurrentRowIndex("data_entry");
                this.getPageCache().put("data_version_row", String.valueOf(entryCurrIndex));
                Object disableVersions =  model.getValue("disable_versions_tag",entryCurrIndex);
                DynamicObject syncParam = (DynamicObject)model.getValue("data_sync_param", entryCurrIndex);
                Long syncParamId = syncParam.getLong("id");
                String tableNumber = syncParam.getString("tablenumber");
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("FSA_HISTORY_DATA_SYNCTASK");
                // Closing the picker returns through RETURN_DATAVERSION, which reads
                // data_version_row back to know which row to update.
                fsp.setCloseCallBack(new CloseCallBack(this, RETURN_DATAVERSION));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("disable_versions", disableVersions);
                fsp.setCustomParam("data_sync_param", syncParamId);
                fsp.setCustomParam("tablenumber", tableNumber);
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(final ProgressEvent progressEvent) {
        this.timerRefresh();
    }

    /**
     * Re-picks versions for every row, builds a '|'-joined snapshot of them and compares it with
     * the snapshot taken when the fetch started. A differing snapshot means the fetch produced a
     * new version, so the bar stops and the stored snapshot is removed; with no stored snapshot
     * the comparison also differs, so the bar is stopped. The first row selected before the
     * refresh is made current again.
     */
    private void timerRefresh() {
        EntryGrid entryGrid = this.getControl("data_entry");
        // Selection is read before setDataVersion redraws the grid, so it can be reapplied as the
        // current row at the end.
        int[] entryRows = entryGrid.getSelectRows();
        this.setDataVersion(null);
        StringBuilder dataVersionBuilder = new StringBuilder();
        for (DynamicObject dataEntity : entryGrid.getEntryData().getDataEntitys()) {
            final String dataVersion = dataEntity.getString("data_version");
            dataVersionBuilder.append(dataVersion).append('|');
        }
        //版本有变化说明取数已完成，停止进度条
        final String pageCacheAllDataVersion = this.getPageCache().get("page_cache_all_dataversion");
        if (!dataVersionBuilder.toString().equals(pageCacheAllDataVersion)) {
            ProgressBar bar = this.getControl("progressbarap");
            bar.stop();
            this.getPageCache().remove("page_cache_all_dataversion");
        }
        if (entryRows.length > 0) {
            this.getModel().setEntryCurrentRowIndex("data_entry", entryRows[0]);
        }
    }

    /**
     * Sets the header hierarchy switch from the if_hierarchy of the first data dimension row in
     * the output grid; an empty grid turns it off, and a grid with no data dimension row leaves it
     * unchanged.
     */
    private void linkageIfHierarchy() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("output_fields_entry");
        if ((entryEntity == null || !entryEntity.isEmpty())) {
            int entryRowCount = model.getEntryRowCount("output_fields_entry");
            for (int i = 0; i < entryRowCount; i++) {
                if (FSADimensionTypeEnum.DATA_DIM.getCodeString().equals(model.getValue("dim_type", i))) {
                    String ifHierarchy = (String)model.getValue("if_hierarchy", i);
                    model.setValue("if_output_hierarchy", "1".equals(ifHierarchy));
                    break;
                }
            }
        } else {
            model.setValue("if_output_hierarchy", false);
        }
    }

    /**
     * The same easy mode permission also sets hasRight on the form opened by redirectToQing.
     */
    private boolean hasEasyModePermission() {
        return FSAPermissionUtil.hasSpecificPerm("fsa_easy_mode", "23TJUJAFMP3U");
    }

}
