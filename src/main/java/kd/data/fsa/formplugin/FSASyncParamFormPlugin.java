/*
 * Drives the sync-parameter form: picking a data collection rebuilds the dimension rows
 * (dimentry), their filter members (dimfilterentry) and three derived entries (source columns,
 * combination fields, custom fields) from that collection. Toolbar items create or drop a physical
 * table through a modal naming form and FSATableUtil, and open a member picker whose selection is
 * added as filter rows. Confirm dialogs are told apart by callback id ("fsa_syncparam",
 * "datacollection", "filtermode") in confirmCallBack, and closed forms by action id in
 * closedCallBack. The page-cache flag "restoreBySystem" marks a data-collection value that the
 * plugin writes back itself, so propertyChanged skips that second event instead of prompting
 * again.
 */
package kd.data.fsa.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.enums.FSADataCollectionParamSrcTypeEnum;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAFieldTypeEnum;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSATableUtil;

/**
 * Form plugin that is also the row-click listener of the dimension grid, so selecting a dimension
 * row decides whether the member-filter toolbar (advcontoolbarap) is shown.
 */
public class FSASyncParamFormPlugin extends  AbstractFormPlugin implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(FSASyncParamFormPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the main toolbar and the filter-entry toolbar report to itemClick, which tells
        // their items apart by item key.
        this.addItemClickListeners("tbmain", "advcontoolbarap");

        EntryGrid eg = this.getControl("dimentry");
        // Row clicks on dimentry reach entryRowClick, which shows or hides the member toolbar by
        // the clicked row's filter mode.
        eg.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = getView();
        // A caller can fix the source type through the custom parameter; without it the form
        // defaults to the XH_BCM source and opens the header fields for editing.
        String dataSrcType = (String) view.getFormShowParameter().getCustomParams().get("datasrctype");
        if(StringUtils.isNotEmpty(dataSrcType)){
            model.setValue("datasrctype", dataSrcType);
        } else {
            model.setValue("datasrctype", FSADataCollectionParamSrcTypeEnum.XH_BCM.getCodeString());
            view.setEnable(Boolean.TRUE, "name", "number");
            // The data-collection settings stay editable only while no table number is set,
            // because once a table exists its layout follows the chosen collection.
            view.setEnable(StringUtils.isEmpty((String) model.getValue("tablenumber")),
                    "datacollection", "ignoredimnull", "syncfilter");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = getView();
        Long id = (Long) model.getValue("id");
        // An id of 0 means the record has never been saved, so name and number are editable only
        // before the first save.
        view.setEnable(0L == id, "name", "number");
        //新增状态只显示“创建表”按钮
        if(0L == id){
            view.setVisible(Boolean.TRUE, "createtable");
        }

        // 选择数据集合时控制过滤条件
        BasedataEdit dataCollectionEdit = this.getControl("datacollection");
        String dataSrcType = (String)model.getValue("datasrctype");
        if(StringUtils.isNotEmpty(dataSrcType)){
            // Restricts the data-collection picker to collections of the same source type as this
            // parameter.
            QFilter srcTypeFilter = new QFilter("datasrctype", "=", dataSrcType);
            dataCollectionEdit.setQFilter(srcTypeFilter);
        }
        // 固定条件的维度行“过滤模式”不可编辑
        int totalRow = model.getEntryRowCount("dimentry");
        // Rows with a fixed-condition filter mode get their mode locked and datacollectionselect
        // "0"; all other rows get "1". This matches how showData marks rows built from the
        // collection's source filters ("0") versus its dimensions ("1").
        for (int idx = 0; idx < totalRow; idx++) {
            String filterMode = (String) model.getValue("filtermode", idx);
            if(FSAFilterModeEnum.FIXED_CONDITION.getCodeString().equals(filterMode)) {
                view.setEnable(Boolean.FALSE, idx, "filtermode");
            }
            model.setValue("datacollectionselect",FSAFilterModeEnum.FIXED_CONDITION.getCodeString().equals(filterMode) ? "0" : "1",idx);
        }
        // 数据集合为空时不加载分录
        Long collectionId = (Long) model.getValue("datacollection_id");
        // Without a collection, the derived entries are not loaded and the dirty flag is left as
        // it is.
        if (collectionId == null || collectionId == 0L){
            return;
        }
        // Runs the collection check, showing any tip and hiding the member toolbar when the check
        // fails.
        showTipsAndSetVisibleByJudgeCol(collectionId, true);
        // Once a table has been created, the collection and its related settings are locked and
        // the create button is hidden, even on records that are otherwise open for editing.
        if(StringUtils.isNotEmpty((String) model.getValue("tablenumber"))) {
            view.setEnable(Boolean.FALSE, "datacollection", "ignoredimnull", "syncfilter");
            view.setVisible(Boolean.FALSE, "createtable");
        }
        // 绑定数据时加载“列来源”数据
        showSourceColumnEntry(collectionId, dataSrcType);
        // 绑定数据时加载“组合字段”数据
        showCombinationColumnEntry(collectionId, dataSrcType);
        // 绑定数据时加载“自定义字段”数据
        showCustomDimensionEntry(collectionId);
        // Loading the derived entries writes into the model; clearing the dirty flag afterwards
        // keeps that load from counting as a user edit.
        model.setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        IDataModel model = getModel();
        IFormView view = getView();

        Long collectionId = (Long) model.getValue("datacollection_id");
        int totalRow = model.getEntryRowCount("sourcecolumnentry");
        String dataSrcType = (String) model.getValue("datasrctype");
        // 已选数据集合且列来源为空时才重新加载
        if(0L != collectionId && totalRow < 1){
            // 绑定数据时加载“列来源”数据
            showSourceColumnEntry(collectionId, dataSrcType);
            // 绑定数据时加载“组合字段”数据
            showCombinationColumnEntry(collectionId, dataSrcType);
            // 绑定数据时加载“自定义字段”数据
            showCustomDimensionEntry(collectionId);
        }
        Object source = args.getSource();
        if(source instanceof FormOperate) {
            FormOperate fo = (FormOperate)source;
            // After filter rows are deleted the grid is refreshed; beforeDoOperation has already
            // cancelled this operation for fixed-condition dimensions.
            if("deletefilterentry".equalsIgnoreCase(fo.getOperateKey())){
                view.updateView("dimfilterentry");
            }
        }

        // 每次保存后判断enable为否则提示是否需要启用
        Long syncParamId = (Long) model.getValue("id");
        // Reads the stored enable flag from cache. The prompt appears only after a successful save
        // of a record that is still disabled. The record id goes along as the custom value so
        // confirmCallBack can load and enable the record.
        DynamicObject syncParam = BusinessDataServiceHelper.loadSingleFromCache(syncParamId,
                "fsa_syncparam", "enable");
        if(syncParam != null && "0".equals(syncParam.getString("enable")) && "save".equalsIgnoreCase(args.getOperateKey())
                && args.getOperationResult().isSuccess()){
            // 弹框提示
            view.showConfirm(ResManager.loadKDString("保存成功，是否马上启用？",
                    "FSASyncParamFormPlugin_5", "data-fsa-formplugin"), null,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("fsa_syncparam", this),
                    null, syncParamId.toString());
        }
    }

    /**
     * 绑定数据时加载“列来源”数据
     * @param collectionId 数据集合主键
     */
    private void showSourceColumnEntry(Long collectionId, String dataSrcType){
        IDataModel model = getModel();
        // 先清除列来源分录，以避免加载完成后有多余的空行
        model.deleteEntryData("sourcecolumnentry");
        AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
        abstractModel.beginInit();

        TableValueSetter columnEntryTvs = new TableValueSetter();
        columnEntryTvs.addField("columnname");
        columnEntryTvs.addField("columnnumber");
        columnEntryTvs.addField("members");

        // File sources list the collection's measure dimensions with no member list; every other
        // source reads the stored field mappings of the collection.
        if("fileParamSource".equalsIgnoreCase(dataSrcType)){ //文件来源取数据集合的度量维
            DynamicObject dataCol = BusinessDataServiceHelper.loadSingle(collectionId,
                    "fsa_data_collection");
            DynamicObjectCollection dataEntryEntity = dataCol.getDynamicObjectCollection("dataentryentity");
            for (DynamicObject entity : dataEntryEntity) {
                String dimType = entity.getString("dimtype");
                if(FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType)) {
                    columnEntryTvs.addRow(new Object[]{entity.getString("dimname"),
                            entity.getString("dimnumber"), null});
                }
            }
        } else { //其他来源取动态表字段映射表
            //datamap key为列名加编码拼接（例如：成本中心1,ZBZX1）,value为成员编码集（例如：ZBZX1_L01,ZBZX1_L02,ZBZX1_L03,ZBZX1_L04,ZBZX1_L05）
            Map<String, String> dataMap = new HashMap<>();
            // Selects each mapping row whose combination-field entry belongs to the given
            // collection, one row per source field member.
            String sql = "select a.fsrcfieldname,a.fsrcfieldnumber,a.fsrcfieldmemnumber from t_fsa_datacolcombmappings a" +
                    " left join t_fsa_datacolcombfields b on a.fentryid = b.fentryid where b.fid = ?";
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".showSourceColumnEntry",
                    DBRoute.of("bdai"), sql, new Object[]{collectionId})) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String srcFieldName = row.getString("fsrcfieldname");
                    String srcFieldNumber = row.getString("fsrcfieldnumber");
                    String srcFieldMemNumber = row.getString("fsrcfieldmemnumber");

                    // Rows are grouped by "name,number". Example: rows (Cost,C1,M1), (Cost,C1,M2),
                    // (Cost,C1,M1) end as key "Cost,C1" with members "M1,M2".
                    String mapKey = srcFieldName + "," + srcFieldNumber;
                    String memberStr = dataMap.get(mapKey);
                    //判断memberStr是否为空，为空为首条数据，不为空就往后拼接
                    if(StringUtils.isNotEmpty(memberStr)) {
                        //去重+拼接
                        if(!Arrays.asList(memberStr.split(",")).contains(srcFieldMemNumber)) {
                            memberStr = memberStr + "," + srcFieldMemNumber;
                        }
                    } else {
                        memberStr = srcFieldMemNumber;
                    }
                    dataMap.put(mapKey, memberStr);
                }
                if(!dataMap.isEmpty()){
                    // HashMap iteration gives no fixed order, so the source column rows may come
                    // out in any order.
                    for(Map.Entry<String, String> entry : dataMap.entrySet()){
                        String[] keyArr = entry.getKey().split(",");
                        // A name or number containing a comma splits into more than two parts, and
                        // that field gets no row.
                        if(2 == keyArr.length){
                            columnEntryTvs.addRow(new Object[]{keyArr[0], keyArr[1], entry.getValue()});
                        }
                    }
                }
            } catch (Exception e){
                logger.error(String.format("度量维查询出错，原因：%s", e.getMessage()));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("度量维查询出错，原因：%s",
                        "FSASyncParamFormPlugin_13", "data-fsa-formplugin"), e.getMessage()));
            }
        }
        // Runs on both branches, so the entry ends up empty when nothing matched.
        abstractModel.batchCreateNewEntryRow("sourcecolumnentry", columnEntryTvs);
        abstractModel.endInit();
        this.getView().updateView("sourcecolumnentry");
    }

    /**
     * 绑定数据时加载“组合字段”数据
     * @param collectionId 数据集合主键
     */
    private void showCombinationColumnEntry(Long collectionId, String dataSrcType){
        //文件来源无需加载
        if("fileParamSource".equalsIgnoreCase(dataSrcType)){
            // For file sources the combination entry is neither cleared nor filled here, so any
            // existing rows remain.
            return;
        }
        DynamicObject dataCol = BusinessDataServiceHelper.loadSingle(collectionId,
                "fsa_data_collection");
        // A collection that cannot be loaded leaves the combination entry untouched.
        if(dataCol != null) {
            IDataModel model = getModel();
            // 先清除组合字段分录，以避免加载完成后有多余的空行
            model.deleteEntryData("combinationcolumnentry");
            AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
            abstractModel.beginInit();
            TableValueSetter combinationTvs = new TableValueSetter();
            combinationTvs.addField("combinationname");
            combinationTvs.addField("combinationnumber");
            combinationTvs.addField("dimdatatype");

            DynamicObjectCollection dataEntryEntity = dataCol.getDynamicObjectCollection("dataentryentity");
            for (DynamicObject entity : dataEntryEntity) {
                String dimTypeStr = entity.getString("dimtype");
                // Takes the same measure dimensions as the file-source branch of the column entry,
                // but keeps each one's data type instead of a member list.
                if (FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimTypeStr)) {
                    combinationTvs.addRow(new Object[]{entity.getString("dimname"),
                            entity.getString("dimnumber"), entity.getString("dimdatatype")});
                }
            }
            abstractModel.batchCreateNewEntryRow("combinationcolumnentry", combinationTvs);
            abstractModel.endInit();
            this.getView().updateView("combinationcolumnentry");
        }
    }

    /**
     * 绑定数据时加载“自定义字段”数据
     * @param collectionId 数据集合主键
     */
    private void showCustomDimensionEntry(Long collectionId){
        // Loads only the dimension entry fields and their parameter sub-entries that are needed to
        // find custom fields and their default values.
        DynamicObject dataCollectionDyn = BusinessDataServiceHelper.loadSingle(collectionId,
                "fsa_data_collection",
                "dataentryentity,dataentryentity.dimnumber,dataentryentity.dimname,dataentryentity.fieldcreatetype," +
                        "dataentryentity.dimtype,"+
                        "subentryentity,subentryentity.paramnumber,subentryentity.paramvalue");
        DynamicObjectCollection dataEntryCol = dataCollectionDyn.getDynamicObjectCollection("dataentryentity");
        if(dataEntryCol != null){
            IDataModel model = getModel();
            // 先清除自定义分录，以避免加载完成后有多余的空行
            model.deleteEntryData("customentry");
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            abstractModel.beginInit();

            TableValueSetter customTvs = new TableValueSetter();
            customTvs.addField("customname");
            customTvs.addField("customnumber");
            customTvs.addField("customvalue");

            for (DynamicObject dataEnt : dataEntryCol) {
                String fieldType = dataEnt.getString("fieldcreatetype");
                String dimType = dataEnt.getString("dimtype");
                // Only custom fields that are not measures appear here; showData skips these same
                // custom fields when it builds dimension rows.
                if(!FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType) &&
                        FSAFieldTypeEnum.CUSTOM_FIELD.getCodeString().equals(fieldType)) {
                    DynamicObjectCollection subCol = dataEnt.getDynamicObjectCollection("subentryentity");
                    String columnDefaultValue = null;
                    if(subCol != null && !subCol.isEmpty()){
                        // When several DefaultValue parameters exist, the last one wins; with none
                        // the custom value stays null.
                        for (DynamicObject sub : subCol) {
                            if("DefaultValue".equals(sub.getString("paramnumber"))){
                                columnDefaultValue = sub.getString("paramvalue");
                            }
                        }
                    }
                    customTvs.addRow(new Object[]{dataEnt.getString("dimname"),
                            dataEnt.getString("dimnumber"), columnDefaultValue});
                }
            }
            abstractModel.batchCreateNewEntryRow("customentry", customTvs);
            abstractModel.endInit();
            this.getView().updateView("customentry");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = getView();
        switch (itemKey) {
            case "createtable":
                // Creating and dropping the table each need their own permission; when the check
                // fails nothing further happens here.
                if(!FSAPermissionUtil.hasSpecificPerm(view, "fsa_syncparam","2/F32KBFDZ72")){
                    return;
                }
                showCreateTable();
                break;
            case "deletetable":
                if(!FSAPermissionUtil.hasSpecificPerm(view, "fsa_syncparam","2/F34T1WDSAH")){
                    return;
                }
                deleteTable();
                break;
            // "add" comes from the filter-entry toolbar and opens the member picker for the
            // selected dimension.
            case "add":
                showDimMember();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        IFormView view = getView();
        // Only the first change-set entry is read, so the old value is that of the first changed
        // row.
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (e.getProperty().getName()) {
            case "datacollection": //数据集合
                // 特殊情况防止二次触发
                if(!"1".equals(getPageCache().get("restoreBySystem"))) {
                    Object newValue = e.getChangeSet()[0].getNewValue();
                    if (newValue != null) {
                        Long newCollectionId = ((DynamicObject) newValue).getLong("id");
                        // 如果校验不通过，则还原到原数据集合
                        if (!showTipsAndSetVisibleByJudgeCol(newCollectionId, true)) {
                            getPageCache().put("restoreBySystem", "1");
                            model.setValue("datacollection", oldValue);
                            return;
                        }
                    }
                    // Replacing an existing collection asks first, because showData wipes the
                    // filters and derived entries; the old id goes along so a No answer can
                    // restore it. Clearing the field also takes this path, and a Yes then leaves
                    // every entry empty.
                    if(oldValue != null){
                        long dataCollectionId = ((DynamicObject) oldValue).getLong("id");
                        // 弹框提示
                        view.showConfirm(ResManager.loadKDString("切换数据集合，将清空同步取数过滤条件、组合字段信息，是否确认操作？",
                                "FSASyncParamFormPlugin_7", "data-fsa-formplugin"), null,
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("datacollection", this),
                                null, Long.toString(dataCollectionId));
                    } else {
                        // The first pick has nothing to lose, so the entries are rebuilt without
                        // asking.
                        showData();
                    }
                }
                getPageCache().remove("restoreBySystem");
                break;
            case "filtermode":
                // The mode is read from the current dimentry row, so the row being edited must be
                // the current one.
                int currentRow = model.getEntryCurrentRowIndex("dimentry");
                String filterMode = (String) model.getValue("filtermode", currentRow);
                FSAFilterModeEnum filterModeEnum = FSAFilterModeEnum.getEnum(filterMode);
                switch (filterModeEnum) {
                    // Switching to REQUIRED asks before wiping the row's filter members; the
                    // previous mode travels as the custom value so No can put it back.
                    case REQUIRED:
                        // 弹框提示
                        view.showConfirm(ResManager.loadKDString("将过滤模式修改为每次必填后，将清空已设置的维度过滤条件，是否继续？",
                                "FSASyncParamFormPlugin_0", "data-fsa-formplugin"), null,
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("filtermode", this),
                                null, oldValue.toString());
                        break;
                    case PRESET:
                        // PRESET needs the member toolbar, so the collection is checked again and
                        // the toolbar shown or hidden without a tip; FIXED_CONDITION takes no
                        // action here.
                        Long collectionId = (Long) model.getValue("datacollection_id");
                        showTipsAndSetVisibleByJudgeCol(collectionId, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开维度成员F7
     */
    private void showDimMember() {
        IDataModel model = getModel();
        IFormView view = getView();
        EntryGrid entryGrid = this.getControl("dimentry");
        int[] selectRows = entryGrid.getSelectRows();
        // A dimension row must be selected; with several selected only the first is used.
        if(selectRows.length < 1){
            view.showTipNotification(ResManager.loadKDString("请先选择维度",
                    "FSASyncParamFormPlugin_6", "data-fsa-formplugin"));
            return;
        }
        int selectRowIndex = selectRows[0];
        String filterMode = (String) model.getValue("filtermode", selectRowIndex);
        // Members can be picked only for preset-mode dimensions; REQUIRED and FIXED_CONDITION rows
        // are rejected.
        if(!FSAFilterModeEnum.PRESET.getCodeString().equals(filterMode)){
            view.showTipNotification(ResManager.loadKDString("“过滤模式”为“预置模式”才可以新增",
                    "FSASyncParamFormPlugin_8", "data-fsa-formplugin"));
            return;
        }

        String dimName = (String)model.getValue("dimname", selectRowIndex);
        // olddimnumber holds the source dimension number that showData copied from the collection,
        // and it is what the picker is opened on.
        String sourceNumber = (String)model.getValue("olddimnumber", selectRowIndex);
        Boolean autoComplete = (Boolean) model.getValue("load_compete_member", selectRowIndex);

        Long dataCollectionId = (Long) model.getValue("datacollection_id");
        Map<String, Object> paramMap = FSADataCollectionHelper.getSrcParamFromCol(dataCollectionId);
        // The model and org view come from the collection's source parameters; both stay null when
        // the collection has none.
        Long moduleId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
        Long viewId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("OrgView"));
        Set<Long> initIds = null;

        // The memberid of each existing filter row becomes the picker's initial selection; initIds
        // stays null when there are no filter rows.
        int memberFilterRow = model.getEntryRowCount("dimfilterentry");
        if(memberFilterRow > 0){
            initIds = new HashSet<>(memberFilterRow);
            for (int i = 0; i < memberFilterRow; i++) {
                Long id = (Long)model.getValue("memberid", i);
                initIds.add(id);
            }
        }
        // The picker's result comes back through closedCallBack under the "fsa_mulmemberf7base"
        // action id and is handed to showFilterCondition.
        FSAMultipleMemberF7BasePlugin.openF7(this, dimName, moduleId, sourceNumber,
                viewId, "fsa_mulmemberf7base", autoComplete, Boolean.TRUE, null, null, initIds);
    }

    /**
     * 初始化clear界面数据，加载基础数据、维度、列来源
     */
    private void showData(){
        IDataModel model = getModel();
        IFormView view = getView();
        // All five entries are cleared before anything else, so a missing collection leaves the
        // form with empty entries.
        model.deleteEntryData("dimentry");
        model.deleteEntryData("dimfilterentry");
        // 字段修改之前先清除数据
        model.deleteEntryData("sourcecolumnentry");
        model.deleteEntryData("combinationcolumnentry");
        model.deleteEntryData("customentry");
        Long collectionId = (Long)model.getValue("datacollection_id");
        if(collectionId == null || collectionId == 0L){
            return;
        }
        showTipsAndSetVisibleByJudgeCol(collectionId, true);

        // rowIndex starts at -1 and is raised once per added row, so it equals the new row's index
        // in dimentry, which is empty at this point.
        Set<Integer> notEnableIndex = new HashSet<>();
        int rowIndex = -1;
        Map<Integer, String[]> filterMap = new HashMap<>();
        DynamicObject dataCol = BusinessDataServiceHelper.loadSingle(collectionId,
                "fsa_data_collection");
        if(dataCol != null) {
            String dataSrcType = (String) model.getValue("datasrctype");
            // An empty source type on the form falls back to the collection's own source type.
            if(dataSrcType == null || dataSrcType.isEmpty()){
                dataSrcType = dataCol.getString("datasrctype");
            }
            // Only a "bcmParamSource" collection loads the OLAP dimension metadata of its model;
            // that metadata supplies display names for the source filter rows.
            boolean bcmSrc = "bcmParamSource".equalsIgnoreCase(dataSrcType);
            Map<String, OlapServerDimemsionMetaInfo> olapDimensionInfoMap = null;
            if(bcmSrc) {
                Map<String, Object> paramMap = FSADataCollectionHelper.getSrcParamFromCol(dataCol);
                Long moduleId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
                olapDimensionInfoMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
            }
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            abstractModel.beginInit();

            TableValueSetter dimensionTvs = new TableValueSetter();
            dimensionTvs.addField("dimname");
            dimensionTvs.addField("dimnumber");
            dimensionTvs.addField("olddimnumber");
            dimensionTvs.addField("filtermode");
            dimensionTvs.addField("datacollectionselect");

            DynamicObjectCollection dataEntryEntity = dataCol.getDynamicObjectCollection("dataentryentity");
            // Measures and custom fields are left out here; they appear in the column, combination
            // and custom entries instead.
            for (DynamicObject entity : dataEntryEntity) {
                String dimType = entity.getString("dimtype");
                if(FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType) ||
                        FSAFieldTypeEnum.CUSTOM_FIELD.getCodeString().equals(entity.getString("fieldcreatetype"))){
                    continue;
                }
                // Dimension rows are PRESET for BCM sources and FIXED_CONDITION for the rest, each
                // with datacollectionselect "1".
                dimensionTvs.addRow(new Object[]{entity.getString("dimname"),
                        entity.getString("dimnumber"), entity.getString("srcnumber"),
                        bcmSrc ? FSAFilterModeEnum.PRESET.getCodeString() : FSAFilterModeEnum.FIXED_CONDITION.getCodeString(),
                        "1"
                });
                rowIndex++;
                // Outside BCM the mode cannot be changed, so the row's index is kept for locking
                // after the grid refreshes.
                if(!bcmSrc) {
                    notEnableIndex.add(rowIndex);  // 非BCM来源的字段不可改
                }
            }
            // Each source filter of the collection becomes a locked FIXED_CONDITION row marked
            // "0". Example: with three dimension rows at 0-2, two source filters become rows 3 and
            // 4.
            DynamicObjectCollection sourceColumnEntry = dataCol.getDynamicObjectCollection("datacolsrcfilter");
            for (DynamicObject dyc : sourceColumnEntry) {
                String srcNumber = dyc.getString("srcdimnumber");
                rowIndex++;
                notEnableIndex.add(rowIndex);
                // For BCM sources the row's name comes from the OLAP metadata by source number,
                // and its default member name and number are kept under the row index for the
                // filter rows below.
                if(olapDimensionInfoMap != null) {
                    // BCM成员默认值需要另外处理
                    dimensionTvs.addRow(new Object[]{olapDimensionInfoMap.get(srcNumber).getName(), srcNumber,
                            srcNumber,
                            FSAFilterModeEnum.FIXED_CONDITION.getCodeString(),
                            "0"});
                    filterMap.put(rowIndex, new String[]{dyc.getString("srcdimnamedefault"), dyc.getString("srcdimdefault")});
                } else {
                    dimensionTvs.addRow(new Object[]{dyc.getString("srcdimname"), srcNumber,
                            srcNumber,
                            FSAFilterModeEnum.FIXED_CONDITION.getCodeString(),
                            "0"});
                }
            }
            abstractModel.batchCreateNewEntryRow("dimentry", dimensionTvs);

            // 如果是bcm数据源，在过滤明细里新增默认值
            if(bcmSrc) {
                // Moving the current dimentry row to each kept index before the batch insert makes
                // the default member's filter row belong to that dimension row; memberid and
                // memberlongnumber stay null.
                for (Map.Entry<Integer, String[]> entry : filterMap.entrySet()) {
                    String[] memberNameAndNumber = entry.getValue();
                    model.setEntryCurrentRowIndex("dimentry", entry.getKey());
                    TableValueSetter filterTvs = new TableValueSetter();
                    filterTvs.addField("membername");
                    filterTvs.addField("membernumber");
                    filterTvs.addField("memberid");
                    filterTvs.addField("memberlongnumber");
                    // BCM成员默认值需要另外处理
                    filterTvs.addRow(new Object[]{memberNameAndNumber[0], memberNameAndNumber[1], null, null});

                    abstractModel.batchCreateNewEntryRow("dimfilterentry", filterTvs);
                }
            }
            // Init ends before the three loaders run, since each one opens and closes its own init
            // pass.
            abstractModel.endInit();

            // 绑定数据时加载“列来源”数据
            showSourceColumnEntry(collectionId, dataSrcType);
            // 绑定数据时加载“组合字段”数据
            showCombinationColumnEntry(collectionId, dataSrcType);
            // 绑定数据时加载“自定义字段”数据
            showCustomDimensionEntry(collectionId);
        }
        // Both grids are refreshed before the locks are applied, so the per-row disable acts on
        // rows the view already shows.
        view.updateView("dimentry");
        view.updateView("dimfilterentry");

        if(!notEnableIndex.isEmpty()) {
            for (Integer idx : notEnableIndex) {
                view.setEnable(Boolean.FALSE, idx, "filtermode");
            }
        }
    }

    /**
     * 创建表
     */
    private void showCreateTable(){
        IFormView view = getView();
        IDataModel model = getModel();
        // The chosen collection supplies the name and number shown in the naming form.
        DynamicObject dataCollection = (DynamicObject) model.getValue("datacollection");

        Long id = (Long) model.getValue("id");
        // The table is linked to the parameter's id, so an unsaved record (id 0) is refused.
        if (id == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先保存同步参数设置",
                    "FSASyncParamFormPlugin_9", "data-fsa-formplugin"));
            return;
        }
        //回调标识使用固定的表单标识
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("fsa_number_name_config");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the current table number and name together with the parameter and collection
        // labels; the parameter name is taken in the current language.
        formShow.getCustomParams().put("tablenumber",model.getValue("tablenumber"));
        formShow.getCustomParams().put("tablename",model.getValue("tablename"));
        formShow.getCustomParams().put("syncparam_id",model.getValue("id"));
        formShow.getCustomParams().put("collectionName", dataCollection.getString("name"));
        formShow.getCustomParams().put("synParamName", ((OrmLocaleValue) model.getValue("name")).get(Lang.get().toString()));
        formShow.getCustomParams().put("collectionNum", dataCollection.getString("number"));
        formShow.getCustomParams().put("synParamNum", model.getValue("number"));

        // The callback id equals the form id, which is how closedCallBack sends the result to
        // setTableFromReturnData.
        formShow.setCloseCallBack(new CloseCallBack(this, "fsa_number_name_config"));
        view.showForm(formShow);
    }

    /**
     * 删除表
     */
    private void deleteTable(){
        IDataModel model = getModel();
        IFormView view = getView();
        Long paramId = (Long) model.getValue("id");
        String tableNumber = (String) model.getValue("tablenumber");
        String tableName = (String) model.getValue("tablename");

        // There is nothing to drop while the record is unsaved or either table field is blank.
        if (paramId == 0L || StringUtils.isEmpty(tableNumber) || StringUtils.isEmpty(tableName)) {
            view.showTipNotification(ResManager.loadKDString("您还未创建表，无需删除",
                    "FSASyncParamFormPlugin_1", "data-fsa-formplugin"));
            return;
        }

        // On success the form is put back into its no-table state, the collection settings and
        // create button return, and the cleared fields are also saved straight to the stored
        // record so it matches without a separate save.
        if(FSATableUtil.createOrDropTable(paramId, FSAWorkTaskTypeEnum.Drop_Table_Task, tableNumber, tableName,false)) {
            model.setValue("tablenumber", null);
            model.setValue("tablename", null);
            model.setDataChanged(false);
            view.setEnable(Boolean.TRUE, "datacollection" , "ignoredimnull", "syncfilter");
            view.showSuccessNotification(ResManager.loadKDString("删除表成功", "FSASyncParamFormPlugin_2",
                    "data-fsa-formplugin"));

            view.setVisible(Boolean.TRUE, "createtable");
            DynamicObject syncParamObj = BusinessDataServiceHelper.loadSingle(model.getValue("id"),
                    "fsa_syncparam");
            syncParamObj.set("tablenumber",null);
            syncParamObj.set("tablename",null);
            SaveServiceHelper.save(new DynamicObject[] {syncParamObj});
        } else {
            view.showErrorNotification(ResManager.loadKDString("删除表失败，请联系管理员",
                    "FSASyncParamFormPlugin_3", "data-fsa-formplugin"));
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object obj = closedCallBackEvent.getReturnData();
        // Results are routed by callback id: the naming form sets the table, the member picker
        // adds filter rows, and other ids are ignored.
        switch (closedCallBackEvent.getActionId()) {
            case "fsa_number_name_config":
                setTableFromReturnData(obj);
                break;
            case "fsa_mulmemberf7base":
                showFilterCondition(obj);
                break;
            default:
                break;
        }
    }

    /**
     * 将创建好的表号和表名set值到表头
     * @param obj 传的参数map
     */
    private void setTableFromReturnData(Object obj){
        // Return data that is not a map, such as a form closed without returning anything, changes
        // nothing.
        if(obj instanceof Map) {
            IDataModel model = getModel();
            IFormView view = getView();
            //获取表编码和表名
            Map<String, String> result = (Map<String, String>) obj;
            // "res" is parsed as text; a missing value or anything but "true" in any case counts
            // as failure and leaves the form as it was.
            boolean success = Boolean.parseBoolean(result.get("res"));
            if(success) {
                model.setValue("tablenumber", result.get("tablenumber"));
                model.setValue("tablename", result.get("tablename"));
                // The mirror image of deleteTable: the fields are set, the collection settings
                // locked, the create button hidden and the stored record saved directly.
                model.setDataChanged(false);
                view.setEnable(Boolean.FALSE, "datacollection" , "ignoredimnull", "syncfilter");
                view.showSuccessNotification(String.format(ResManager.loadKDString("数据表[%s]创建成功",
                                "FSASyncParamFormPlugin_10", "data-fsa-formplugin"),
                        result.get("tablename")));
                view.setVisible(Boolean.FALSE, "createtable");
                DynamicObject syncParamObj = BusinessDataServiceHelper.loadSingle(model.getValue("id"),
                        "fsa_syncparam");
                syncParamObj.set("tablenumber",result.get("tablenumber"));
                syncParamObj.set("tablename",result.get("tablename"));
                SaveServiceHelper.save(new DynamicObject[] {syncParamObj});
            }
        }
    }

    /**
     * 获取返回值，set值。将维度成员添加到过滤明细中
     * @param obj 返回值
     */
    private void showFilterCondition(Object obj) {
        // Only a HashSet result is accepted; any other result, including null, is ignored.
        if(obj instanceof HashSet) {
            IDataModel model = getModel();
            HashSet<OlapServerDimMemberMetaInfo> memberMetaSet = (HashSet<OlapServerDimMemberMetaInfo>)obj;
            int entryRow = model.getEntryRowCount("dimfilterentry");

            // Long numbers already in the entry seed the set, and add returns false for repeats.
            // Example: existing L1 and returned {L1, L2} add only L2, and the same check drops
            // repeats inside the returned set.
            HashSet<String> hasExistLongNumberSet = new HashSet<>(entryRow + memberMetaSet.size());
            if(entryRow > 0) {
                for (int i = 0; i < entryRow; i++) {
                    hasExistLongNumberSet.add((String)model.getValue("memberlongnumber", i));
                }
            }
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            abstractModel.beginInit();
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField("membername");
            tvs.addField("membernumber");
            tvs.addField("memberid");
            tvs.addField("memberlongnumber");

            for (OlapServerDimMemberMetaInfo info : memberMetaSet) {
                if(hasExistLongNumberSet.add(info.getLongNumber())) {
                    tvs.addRow(new Object[]{info.getName(), info.getNumber(), info.getId(), info.getLongNumber()});
                }
            }
            // New rows are appended after the existing filter rows, which are kept.
            abstractModel.batchCreateNewEntryRow("dimfilterentry", tvs);
            abstractModel.endInit();
            this.getView().updateView("dimfilterentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model = getModel();
        IFormView view = getView();
        if(source instanceof FormOperate){
            FormOperate fo = (FormOperate)source;
            // Filter rows of fixed-condition dimensions cannot be deleted; cancelling here also
            // skips the grid refresh in afterDoOperation.
            if("deletefilterentry".equalsIgnoreCase(fo.getOperateKey())){
                int currentDimEntryRow = model.getEntryCurrentRowIndex("dimentry");
                String filterMode = (String) model.getValue("filtermode", currentDimEntryRow);
                if(FSAFilterModeEnum.FIXED_CONDITION.getCodeString().equals(filterMode)) {
                    view.showTipNotification(ResManager.loadKDString("“过滤模式”为“固定条件”的维度，不可删除维度过滤条件",
                            "FSASyncParamFormPlugin_11", "data-fsa-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     *消息框回调接口
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        IDataModel model = getModel();
        if (MessageBoxResult.Yes == messageBoxResult) {
            // Yes on the save prompt loads the record by the id carried as the custom value.
            if("fsa_syncparam".equalsIgnoreCase(actionId)) {
                Long syncParamId = Long.parseLong(messageBoxClosedEvent.getCustomVaule());
                DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");
                if(syncParam != null) {
                    // enable is written straight to the stored record with update; the form's model
                    // gets it too, so a later save from this form keeps the parameter enabled.
                    syncParam.set("enable", "1");
                    SaveServiceHelper.update(syncParam);
                    model.setValue("enable", "1");
                }
            } else if("datacollection".equalsIgnoreCase(actionId)){  // 数据集合
                // The flag is cleared before rebuilding so a later user change of the collection
                // is validated and confirmed again.
                getPageCache().remove("restoreBySystem");
                showData();
            } else if("filtermode".equalsIgnoreCase(actionId)){ // 过滤模式
                // REQUIRED rows carry no preset members, so their filter rows are removed and the
                // member toolbar hidden.
                model.deleteEntryData("dimfilterentry");
                getView().setVisible(Boolean.FALSE, "advcontoolbarap");
            }
        } else {
            if("datacollection".equalsIgnoreCase(actionId)){  // 数据集合
                // The flag is set before writing the old collection id back, so the change event
                // this write fires skips the prompt and clears the flag.
                getPageCache().put("restoreBySystem", "1");
                model.setValue("datacollection", messageBoxClosedEvent.getCustomVaule());
            } else if("filtermode".equalsIgnoreCase(actionId)){  // 过滤模式过滤行
                int currentRow = model.getEntryCurrentRowIndex("dimentry");
                // Writing the old mode back fires propertyChanged again; a restored PRESET re-runs
                // the collection check and sets the toolbar.
                model.setValue("filtermode", messageBoxClosedEvent.getCustomVaule(), currentRow);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IFormView view = getView();
        IDataModel model = getModel();
        int row = evt.getRow();
        //是否允许编辑
        if (row == -1) {
            return;
        }

        String filterMode = (String) model.getValue("filtermode", row);
        FSAFilterModeEnum filterModeEnum = FSAFilterModeEnum.getEnum(filterMode);
        // REQUIRED and FIXED_CONDITION rows hide the member toolbar; PRESET rows show it only when
        // the collection passes the check.
        switch (filterModeEnum) {
            case REQUIRED:
            case FIXED_CONDITION:
                view.setVisible(Boolean.FALSE, "advcontoolbarap");
                break;
            case PRESET:
                Long collectionId = (Long) model.getValue("datacollection_id");
                showTipsAndSetVisibleByJudgeCol(collectionId, false);
                break;
            default:
                break;
        }
    }

    /**
     *调用公用的校验方法，给出tips并控制按钮是否显示
     *@return true:校验通过 false:校验不通过
     */
    private boolean showTipsAndSetVisibleByJudgeCol(Long collectionId, boolean needShowTips){
        // A non-empty tip means the collection failed the shared check. The member toolbar is
        // shown only when it passes, and the return value lets propertyChanged reject the choice.
        String tips = FSADataCollectionHelper.preJudgeDataCollection(collectionId);
        IFormView view = this.getView();
        if(StringUtils.isNotEmpty(tips)){
            if(needShowTips){
                view.showTipNotification(tips);
            }
            view.setVisible(Boolean.FALSE, "advcontoolbarap");
            return false;
        } else {
            view.setVisible(Boolean.TRUE, "advcontoolbarap");
            return true;
        }
    }
}
