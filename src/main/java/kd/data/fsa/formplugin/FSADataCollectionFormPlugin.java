/*
 * Drives the edit form of a data collection definition, moving fields between three entries:
 * source fields (datacolsrcfilter), collection fields (dataentryentity) and combination measure
 * definitions (datacolcombfields with their datacolcombmappings). The user picks a data source
 * type and fills its parameters in a dialog, whose JSON result lands in paramsrc_tag. Source rows
 * are then built either from an OLAP module's dimensions (bcmParamSource) or from the columns of
 * an uploaded file (fileParamSource). Dialog results return through closedCallBack and yes/no
 * answers through confirmCallBack, each keyed by an action id. The page cache carries state across
 * these round trips: per-dimension ids, names and default members, and the previous source
 * settings kept for restoring when a change is declined.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.enums.FSADataTypeEnum;
import kd.data.fsa.common.constant.FSAUIConstants;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAFieldTypeEnum;
import kd.data.fsa.common.enums.FSAParamTemplateCatelogEnum;
import kd.data.fsa.formplugin.util.EntryUtil;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.model.gdt.CombFiledModel;
import kd.data.fsa.model.gdt.MemberModel;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSAJSONUtils;
import kd.data.fsa.utils.FSAParamTemplateHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Grid hyperlinks open the dimsetup parameter dialog through hyperLinkClick, and tab selection on
 * tabap is also routed here. isQuoted is set on load when other records point at this one, and it
 * then locks editing.
 */
public class FSADataCollectionFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, TabSelectListener {
    /**
     * Prefixes for page cache keys. The two default-member prefixes are followed by the module id
     * and then the dimension number, so each module keeps its own defaults. The dimension prefixes
     * below are followed by the dimension number alone.
     */
    private static final String CACHE_DEFAULT_NUMBER_ = "defaultNumber_";

    private static final String CACHE_DEFAULT_NAME_ = "defaultName_";

    /**
     * cache() writes the id, name and entity prefixes for each OLAP dimension. deleteField and
     * getNotExistAndWriteBackSrc read them to rebuild a source row, parsing the id back with
     * Long.parseLong.
     */
    private static final String CACHE_DIM_ID_ = "id_";

    private static final String CACHE_DIM_NAME_ = "name_";

    private static final String CACHE_DIM_ENTITY_ = "entity_";

    /**
     * Written by addField(DynamicObject) with the types a source row had. For file sources,
     * deleteField reads them to restore those types when the field is moved back, and falls back
     * to the collection row's own values when they are empty.
     */
    private static final String CACHE_DIM_TYPE_ = "dimType_";

    private static final String CACHE_DIM_DATA_TYPE_ = "dimDataType_";

    /**
     * Key shared by the toolbar item that adds a custom measure row and by the list of items
     * locked when the record is referenced.
     */
    private static final String CUSTOMMEASURE = "custommeasure";

    /**
     * 是否已被引用
     */
    boolean isQuoted = false;

    /**
     * Fills the datasrctype combo with one item per parameter template of the data collection
     * group, using the template number as value and its name as caption. The rest of the class
     * compares the chosen value with bcmParamSource and fileParamSource. With no templates the
     * combo keeps the items it already has.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection paramDyn = FSAParamTemplateHelper.getParamDynamicByGroupId(FSAUIConstants.FID_DATA_COLLECTION);
        List<ComboItem> comboItemList = new ArrayList<>(paramDyn.size());
        for (DynamicObject dyn : paramDyn) {
            ComboItem item = new ComboItem();
            item.setValue(dyn.getString("number"));
            item.setCaption(new LocaleString(dyn.getString("name")));
            comboItemList.add(item);
        }
        if (!comboItemList.isEmpty()) {
            ComboEdit comboEdit = getControl("datasrctype");
            comboEdit.setComboItems(comboItemList);
        }
    }

    /**
     * Runs after data is bound, for new and loaded records alike. Source rows are refreshed from
     * the OLAP module and collection rows are set up before the dim type combo is rebuilt for the
     * current source type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, "flexpanelap1", "flexpanelap4");
        editDatacolsrcfilterInit();
        editDataEntryEntityInit();
        initDimType();
        // The set-up steps above write model values (source row names, dimsetup text), so the
        // dirty flag is cleared here; only view state changes after this point.
        model.setDataChanged(false);
        String dataSrcType = (String) model.getValue("datasrctype");
        setVisibleAndEnableStatus(dataSrcType);


    }

    /**
     * For a new record name and number are editable, and the file preview tab stays hidden until a
     * file source is chosen.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        IFormView view = this.getView();
        view.setEnable(Boolean.TRUE, "name", "number");
        view.setVisible(Boolean.FALSE, "offlinedata_preview");
    }

    private void setDisVisible() {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1", "flexpanelap4");
    }

    /**
     * Name and number are locked for every loaded record. When isQuote is true, the header fields,
     * the toolbar items that add, remove or rebuild fields and the save items are locked as well.
     */
    private void setEditDisable(boolean isQuote) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        view.setEnable(Boolean.FALSE, "name", "number");
        if (isQuote) {
            view.setEnable(Boolean.FALSE, "paramsrcname", "description", "superlongdata", "datasrctype");
            view.setEnable(Boolean.FALSE, new String[]{"addfield", "createcombfield", "customaddfield", CUSTOMMEASURE, "deletefield", "bar_save", "saveandadd", "updatemeasure"});
            DynamicObjectCollection datacolsrcfilter = model.getEntryEntity("datacolsrcfilter");
            //设置体字段disable
            for (int i = 0; i < datacolsrcfilter.size(); i++) {
                // setEnable with a row index locks the cell in that row only; srcdimdefault is the
                // only source column locked here.
                view.setEnable(Boolean.FALSE, i, new String[]{"srcdimdefault"});
            }
            DynamicObjectCollection dataentryentity = model.getEntryEntity("dataentryentity");
            for (int i = 0; i < dataentryentity.size(); i++) {
                view.setEnable(Boolean.FALSE, i, new String[]{"dimname", "dimnumber", "dimtype", "dimdatatype", "dimsetup"});
            }
        }
    }

    /**
     * 初始化维度类型，当数据源类型为文件时，增加度量选项
     */
    private void initDimType() {
        // Rebuilds the three dim type choices each time it is called, reading datasrctype at that
        // moment. The measure choice is always in the list but is shown only for file sources;
        // dimension and date are always shown.
        ComboEdit comboEdit = getControl("dimtype");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString("维度"), FSADimensionTypeEnum.DATA_DIM.getCodeString()));
        IDataModel model = this.getModel();
        String dataSrcType = (String) model.getValue("datasrctype");
        boolean itemVisible = false;
        if ("fileParamSource".equals(dataSrcType)) {
            itemVisible = true;
        }
        data.add(new ComboItem(null, new LocaleString("度量"), FSADimensionTypeEnum.MEASURE_DIM.getCodeString(), itemVisible));
        data.add(new ComboItem(new LocaleString("日期"), FSADimensionTypeEnum.DATE_DIM.getCodeString()));
        comboEdit.setComboItems(data);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On loading a saved record, name and number are locked. If the record is referenced, the
        // fields and toolbar items below are locked too. isQuoted must be set before
        // editDataEntryEntityInit reads it.
        this.setDisVisible();
        isQuoted = this.checkQuote();
        setEditDisable(isQuoted);
        //初始化源字段
        editDatacolsrcfilterInit();
        editDataEntryEntityInit();
        this.getModel().setDataChanged(false);
    }

    /**
     * Only the first entry of the change set is read, so each case handles one changed value. Old
     * and new values are read up front for the datasrctype and paramsrcname cases.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (name) {
            case "paramsrc_tag":
                paramsrcChange(e);
                break;
            case "dimnumber":
            case "dimname":
                changeCombFieldNameAndNumber(e);
                break;
            case "dimtype":
                //修改维度类型，关联修改维度的数据类型
                changeDimType(e);
                break;
            // Changing the source type invalidates the chosen parameters. The first time this
            // happens with parameters present, the old parameter JSON, its display name and the
            // previous type are kept in the page cache under a mark, and then both fields are
            // cleared. Clearing paramsrc_tag re-enters propertyChanged and paramsrcChange, which
            // raises the changeParamConfirm question. confirmCallBack restores from the cache on
            // No. While the mark is set, a second change before the answer does not overwrite the
            // kept values.
            case "datasrctype":
                String dataSrcType = (String) e.getChangeSet()[0].getNewValue();
                setCreateCombFieldEnable(this.getView(), dataSrcType);
                setVisibleAndEnableStatus(dataSrcType);
                IPageCache pageCache = view.getPageCache();
                String srcMark = pageCache.get("pageCacheDataSrcTypeMark");
                String paramSrc = (String) model.getValue("paramsrc_tag");
                if (StringUtils.isEmpty(srcMark) && StringUtils.isNotEmpty(paramSrc)) {
                    pageCache.put("paramsrc_tag", paramSrc);
                    pageCache.put("paramsrcname", (String) model.getValue("paramsrcname"));
                    pageCache.put("datasrctype", (String) oldValue);
                    pageCache.put("pageCacheDataSrcTypeMark", "dataSrcTypeMark");
                    model.setValue("paramsrcname", null);
                    model.setValue("paramsrc_tag", null);
                }
                //修改数据源类型，关联修改维度类型
                initDimType();
                break;
            // A blank display name is put back to the previous value, so a blank entry cannot
            // replace it. A null new value passes, and that is how the datasrctype case clears the
            // field.
            case "paramsrcname":
                if (newValue != null) {
                    if (StringUtils.isBlank(newValue.toString())) {
                        model.setValue("paramsrcname", oldValue);
                    }
                }
                break;
            default:
        }
    }

    /**
     * For file sources the preview tab is shown, the preview form is opened in it and the
     * update-measure item is hidden. For OLAP sources the reverse applies, with the column setup
     * tab active. Any other value, including null on a new record, leaves the view as it is.
     */
    private void setVisibleAndEnableStatus(String dataSrcType) {
        IFormView view = this.getView();
        Tab tab = view.getControl("tabap");
        if ("fileParamSource".equals(dataSrcType)) {
            view.setVisible(Boolean.TRUE, "offlinedata_preview");
            openOffLineDataPreview(view, dataSrcType);
            // 如果是文件则设置更新度量为不可见
            view.setVisible(Boolean.FALSE, "updatemeasure");
            tab.activeTab("offlinedata_preview");
        } else if ("bcmParamSource".equals(dataSrcType)) {
            //如果是bcm，显示设置字段，并隐藏数据集预览
            view.setVisible(Boolean.FALSE, "offlinedata_preview");
            view.setVisible(Boolean.TRUE, "updatemeasure");
            tab.activeTab("datacollection_setcolumn");
        }

    }

    /**
     * Opens fsa_offlinedata_preview inside the offlinedata_preview container and keeps its page id
     * under offlinedata_pageid. When the file parameters change, closedCallBack uses that id to
     * close the old preview before opening a new one. Any other source type only activates the
     * column setup tab.
     */
    private void openOffLineDataPreview(IFormView view, String dataSrcType) {
        Tab tab = view.getControl("tabap");
        if ("fileParamSource".equals(dataSrcType)) {
            tab.activeTab("offlinedata_preview");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fsa_offlinedata_preview");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("offlinedata_preview");
            formShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
            this.getPageCache().put("offlinedata_pageid", formShowParameter.getPageId());
            view.showForm(formShowParameter);
        } else {
            tab.activeTab("datacollection_setcolumn");
        }
    }

    /**
     * 检查是否存在组合度量属性
     */
    private boolean checkHasMeasure(boolean excludeSelect) {
        // Scans the collection rows for one that is both a combination field and a measure. With
        // excludeSelect true, rows selected in the grid are skipped, so the answer describes what
        // would remain after removing them. Every caller in this class passes false, so all rows
        // count.
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("dataentryentity");
        int[] select = EntryUtil.select(this, "dataentryentity");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            // A row is checked when it is not selected, or when selected rows are not being
            // excluded.
            if (!ArrayUtils.contains(select, i) || !excludeSelect) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                String dimType = dynamicObject.getString("dimtype");
                String fieldcreatetype = dynamicObject.getString("fieldcreatetype");
                if (FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString().equals(fieldcreatetype) && FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据维度类型的改变来改变数据类型的值
     *
     * @param e
     */
    private void changeDimType(PropertyChangedArgs e) {
        // Keeps dimdatatype in step with the new dim type on the changed row: date gives date,
        // dimension gives string and measure gives float. Any other value leaves the data type
        // unchanged.
        ChangeData changeData = e.getChangeSet()[0];
        String oldValue = (String) changeData.getOldValue();
        String newValue = (String) changeData.getNewValue();
        int row = changeData.getRowIndex();
        // When there is no old value, nothing is derived. customAddField, customMeasure and
        // addField set dimdatatype themselves right after they set dimtype.
        if (oldValue == null) {
            return;
        }
        IDataModel model = this.getModel();
        if (FSADimensionTypeEnum.DATE_DIM.getCodeString().equals(newValue)) {
            model.setValue("dimdatatype", FSADataTypeEnum.DATE_TYPE.getCodeString(), row);
        } else if (FSADimensionTypeEnum.DATA_DIM.getCodeString().equals(newValue)) {
            model.setValue("dimdatatype", FSADataTypeEnum.STRING_TYPE.getCodeString(), row);
        } else if (FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(newValue)) {
            model.setValue("dimdatatype", FSADataTypeEnum.FLOAT_TYPE.getCodeString(), row);
        }
    }

    /**
     * 维度名称，维度编码变化，同步修改组合度量中字段信息
     *
     * @param e
     */
    private void changeCombFieldNameAndNumber(PropertyChangedArgs e) {
        // Takes the row from the grid's current row index rather than from the change set. For a
        // combination row, dimid equals the COMBINATIONID of its definition in datacolcombfields.
        // The new name and number are copied onto the first definition with that id. Source and
        // custom rows have no definition and are skipped.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dataentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dataentryentity", entryCurrentRowIndex);
        String createType = entryRowEntity.getString("fieldcreatetype");
        if (FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString().equals(createType)) {
            long dimId = entryRowEntity.getLong("dimid");
            String combNumber = entryRowEntity.getString("dimnumber");
            String combName = entryRowEntity.getString("dimname");
            DynamicObjectCollection combDynamicObjectCollection = this.getModel().getEntryEntity("datacolcombfields");
            for (int i = 0; i < combDynamicObjectCollection.size(); i++) {
                long combId = combDynamicObjectCollection.get(i).getLong("COMBINATIONID");
                if (dimId == combId) {
                    this.getModel().setValue("combofieldfname", combName, i);
                    this.getModel().setValue("combofieldnumber", combNumber, i);
                    return;
                }
            }
        }
    }

    private void paramsrcChange(PropertyChangedArgs e) {
        String oldParamSrcValue = (String) e.getChangeSet()[0].getOldValue();
        IFormView view = this.getView();
        // The current source type is cached here if it is not cached yet, so that declining the
        // confirm can put it back.
        if (StringUtils.isEmpty(view.getPageCache().get("datasrctype"))) {
            view.getPageCache().put("datasrctype", (String) this.getModel().getValue("datasrctype"));
        }
        // The tab mark is read and cleared at once, so it affects only this one change. With the
        // mark and a new value, the source rows are rebuilt from the file columns in the new JSON
        // without asking. Otherwise, replacing or clearing an existing value asks before the
        // entries are reset. A first value with no old one needs no question, because
        // closedCallBack fills the source rows itself.
        String tabMark = view.getPageCache().get("pageCacheTabValueGetMark");
        view.getPageCache().put("pageCacheTabValueGetMark", null);
        String newParamSrcValue = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isNotEmpty(tabMark) && StringUtils.isNotEmpty(newParamSrcValue)) {
            // The file details are a JSON string under fileUpload inside the parameter JSON. They
            // are cast to FSAFileInfoModel to get the column names and Java classes.
            JSONObject jsonObject = JSONObject.parseObject(newParamSrcValue);
            FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(
                    jsonObject.getString("fileUpload"),
                    FSAFileInfoModel.class);
            // 获取后预览前进行列到维度的映射，用于创建实体
            this.showDimFromFile(fileInfoModel);
        } else if (StringUtils.isNotEmpty(oldParamSrcValue)) {
            view.showConfirm(
                    ResManager.loadKDString(
                            "将重新加载源字段列表和清空集合字段列表，是否继续?",
                            "FSADataCollectionFormPlugin_4", "data-fsa-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("changeParamConfirm", this));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        if ("datacollection_setcolumn".equalsIgnoreCase(subTabKey)) {
        }
    }

    /**
     * Handles the answers to three questions by callback id. All model writes happen between
     * beginInit and endInit.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.beginInit();
        // The values kept before the change are read and removed whatever the answer, so the next
        // source change starts with an empty stash and a cleared mark.
        if ("changeParamConfirm".equalsIgnoreCase(actionId)) {
            IPageCache pageCache = view.getPageCache();
            String paramsrc = pageCache.get("paramsrc_tag");
            String paramsrcname = pageCache.get("paramsrcname");
            String dataSrcType = pageCache.get("datasrctype");
            pageCache.remove("paramsrc_tag");
            pageCache.remove("paramsrcname");
            pageCache.remove("datasrctype");
            pageCache.remove("pageCacheDataSrcTypeMark");
            // On Yes, all three entries are emptied and the source rows are rebuilt from the
            // parameters now in the model. After a type change paramsrc_tag was cleared, so the
            // entries stay empty until new parameters are chosen.
            if (MessageBoxResult.Yes == messageBoxResult) {
                String paramSrc = (String) model.getValue("paramsrc_tag");
                model.deleteEntryData("datacolcombfields");
                model.deleteEntryData("dataentryentity");
                model.deleteEntryData("datacolsrcfilter");
                view.updateView("datacolcombfields");
                view.updateView("dataentryentity");
                view.updateView("datacolsrcfilter");
                // The type is taken from the model here; the cached type is needed only for
                // restoring on No.
                dataSrcType = (String) model.getValue("datasrctype");
                if (StringUtils.isNotEmpty(paramSrc)) {
                    // 显示维度
                    if ("bcmParamSource".equals(dataSrcType)) {
                        showDim(paramSrc);
                    } else if ("fileParamSource".equals(dataSrcType)) {
                        paramSrc = (String) model.getValue("paramsrc_tag");
                        JSONObject jsonObject = JSONObject.parseObject(paramSrc);
                        FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(
                                jsonObject.getString("fileUpload"),
                                FSAFileInfoModel.class);
                        // 获取后预览前进行列到维度的映射，用于创建实体
                        this.showDimFromFile(fileInfoModel);
                    }
                }
                setCreateCombFieldEnable(view, dataSrcType);
            } else {
                // On No, the kept type, parameters and display name are written back and their
                // views refreshed. Visibility and the dim type choices are then recomputed for the
                // restored type.
                model.setValue("datasrctype", dataSrcType);
                model.setValue("paramsrcname", paramsrcname);
                model.setValue("paramsrc_tag", paramsrc);
                view.updateView("datasrctype");
                view.updateView("paramsrcname");
                view.updateView("paramsrc_tag");
                setVisibleAndEnableStatus(dataSrcType);
                initDimType();
            }
        }
        // Answer to the enable question raised after a save. On Yes, the saved record is reloaded
        // by id, its enable flag is set to 1 and it is saved through the save service. The saved
        // value is copied back and the form is marked unchanged, because the change is already
        // stored.
        if ("CHANGE_ENABLE".equals(actionId)) {
            Long dataCollectionId = getModel().getDataEntity().getLong("id");
            DynamicObject dataEntity = BusinessDataReader.loadSingle(dataCollectionId, EntityMetadataCache.getDataEntityType("fsa_data_collection"));
            if (MessageBoxResult.Yes.equals(messageBoxResult)) {
                dataEntity.set("enable", "1");
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                DynamicObject dynamicObject = (DynamicObject) save[0];
                model.setValue("enable", dynamicObject.getString("enable"));
                this.getModel().setDataChanged(false);
            }
            // The custom value is "new" only for the SaveAndNew question. The SaveAndNew mark is
            // removed before the operation is invoked, because beforeDoOperation cancels New while
            // the mark is present. This runs after both Yes and No.
            String operaValue = messageBoxClosedEvent.getCustomVaule();
            if (StringUtils.isNotEmpty(operaValue)) {
                this.getView().getPageCache().remove("SaveAndNew");
                getView().invokeOperation(operaValue);
            }
        }
        // The custom value carries the previous dim type, which is written back onto the current
        // collection row.
        if ("dimTypeChange".equals(actionId)) {
            String oldValue = messageBoxClosedEvent.getCustomVaule();
            int curIdx = model.getEntryCurrentRowIndex("dataentryentity");
            model.setValue("dimtype", oldValue, curIdx);
            view.updateView("dataentryentity");
        }
        model.endInit();
    }

    /**
     * For OLAP sources the create-combination button is enabled and the update-measure item shown.
     * For file sources both are switched off. Any other value changes nothing.
     */
    private void setCreateCombFieldEnable(IFormView view, String dataSrcType) {
        if ("bcmParamSource".equals(dataSrcType)) {
            view.setEnable(Boolean.TRUE, "createcombfield");
            view.setVisible(Boolean.TRUE, "updatemeasure");
        } else if ("fileParamSource".equals(dataSrcType)) {
            view.setEnable(Boolean.FALSE, "createcombfield");
            view.setVisible(Boolean.FALSE, "updatemeasure");
        }
    }

    /**
     * The record counts as referenced when its primary key appears in datacollection of any
     * fsa_syncparam record or in data_collection of any fsa_data_scheme record. The second query
     * runs only when the first finds nothing.
     */
    private boolean checkQuote() {
        // 是否已被(需使用其id)引用
        Long id = (Long) getModel().getDataEntity().getPkValue();
        return QueryServiceHelper.exists("fsa_syncparam", new QFilter[]{
                new QFilter("datacollection", "=", id)
        }) || QueryServiceHelper.exists("fsa_data_scheme", new QFilter[]{
                new QFilter("data_collection", "=", id)
        });
    }

    /**
     * Button clicks on the paramsrcname and srcdimdefault edits reach click() under those keys,
     * next to the two toolbar buttons. Grid hyperlinks go to hyperLinkClick, and items of the
     * itemclick toolbar go to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addfield", "createcombfield");
        addItemClickListeners("itemclick");
        IFormView view = this.getView();
        TextEdit paramSrcNameEdit = view.getControl("paramsrcname");
        paramSrcNameEdit.addButtonClickListener(this);
        EntryGrid entryGrid = view.getControl("dataentryentity");
        entryGrid.addHyperClickListener(this);
        TextEdit selectMemberF7 = view.getControl("srcdimdefault");
        selectMemberF7.addButtonClickListener(this);
        Tab tab = view.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * The combination dialog and the member picker need an OLAP module, so both open only for
     * bcmParamSource. For other types those clicks do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "addfield":
                addField(model);
                break;
            case "createcombfield":
                String dataSrcType = (String) model.getValue("datasrctype");
                if ("bcmParamSource".equals(dataSrcType)) {
                    openCreateCombfield(model, false);
                }
                break;
            case "paramsrcname":
                openParamsrc(model);
                break;
            case "srcdimdefault":
                String dataSrcType2 = (String) model.getValue("datasrctype");
                if ("bcmParamSource".equals(dataSrcType2)) {
                    openSelectMemberF7();
                }
                break;
            default:
        }
    }

    /**
     * Opens the member picker for the current source row, titled with its dimension name and
     * scoped by the moduleId and OrgView values of the parameter JSON. The chosen member comes
     * back through closedCallBack as selectMember.
     */
    private void openSelectMemberF7() {
        IDataModel model = this.getModel();
        DynamicObject entryCurrentRow = ((BillModel) model).getEntryCurrentRow("datacolsrcfilter");
        JSONObject jsonObject = (JSONObject) JSONObject.parse((String) model.getValue("paramsrc_tag"));
        String title = entryCurrentRow.getString("srcdimname");
        Long moduleId = jsonObject.getLong("moduleId");
        Long viewId = jsonObject.getLong("OrgView");
        String number = entryCurrentRow.getString("srcdimnumber");
        FSAMemberSelectF7Plugin.openF7(this, title, moduleId, viewId, number, "selectMember");
    }

    /**
     * updatemeasure reopens the combination dialog with the existing definitions, so at least one
     * combination measure row must exist first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "deletefield":
                deleteSelectedFields();
                break;
            case "customaddfield":
                customAddField(evt);
                break;
            case CUSTOMMEASURE:
                customMeasure(evt);
                break;
            case "updatemeasure":
                IFormView view = getView();
                boolean hasMeasure = this.checkHasMeasure(false);
                if(!hasMeasure) {
                    view.showTipNotification(
                            ResManager.loadKDString(
                                    "数据集合字段中还没有组合度量属性。",
                                    "FSADataCollectionFormPlugin_11", "data-fsa-formplugin", new Object[0]));
                    return;
                }
                this.openCreateCombfield(this.getModel(), true);
                break;
            default:
        }
    }

    // 添加自定义字段功能
    private void customAddField(ItemClickEvent evt) {
        IDataModel model = this.getModel();
        // A custom row starts as a string dimension, marked as a custom field so it can be told
        // apart from source and combination rows. dimsetup holds the link text that opens the
        // field parameter dialog.
        int newEntryRow = model.createNewEntryRow("dataentryentity");
        model.setValue("fieldcreatetype", FSAFieldTypeEnum.CUSTOM_FIELD.getCodeString(), newEntryRow);
        model.setValue("dimtype", FSADimensionTypeEnum.DATA_DIM.getCodeString(), newEntryRow);
        model.setValue("dimdatatype", FSADataTypeEnum.STRING_TYPE.getCodeString(), newEntryRow);
        model.setValue("dimsetup", "设置", newEntryRow);
    }

    /**
     * Works like customAddField but creates a float measure. The type columns are locked on that
     * row, as for combination measures, so the row stays a measure.
     */
    private void customMeasure(ItemClickEvent evt) {
        IDataModel model = this.getModel();
        int newEntryRow = model.createNewEntryRow("dataentryentity");
        model.setValue("fieldcreatetype", FSAFieldTypeEnum.CUSTOM_FIELD.getCodeString(), newEntryRow);
        model.setValue("dimtype", FSADimensionTypeEnum.MEASURE_DIM.getCodeString(), newEntryRow);
        model.setValue("dimdatatype", FSADataTypeEnum.FLOAT_TYPE.getCodeString(), newEntryRow);
        model.setValue("dimsetup", "设置", newEntryRow);
        this.getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"dimtype", "dimdatatype"});
    }

    /**
     * EntryUtil passes the selected rows to deleteField and returns their indexes, and only then
     * are those rows removed. For OLAP sources, the create button is then enabled only when no
     * combination measure is left, because combfieldSelectCallback keeps a single set of them at a
     * time. The selection is cleared at the end.
     */
    private void deleteSelectedFields() {
        int[] selectedRows = EntryUtil.selectToBatchDo(this, "dataentryentity", p -> deleteField(p));
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.deleteEntryRows("dataentryentity", selectedRows);
        String dataSrcType = (String) model.getValue("datasrctype");
        if ("bcmParamSource".equals(dataSrcType)) {
            boolean hasMeasure = this.checkHasMeasure(false);
            if (hasMeasure) {
                view.setEnable(Boolean.FALSE, "createcombfield");
            } else {
                view.setEnable(Boolean.TRUE, "createcombfield");
            }
        }
        EntryUtil.clearSelect(this, "dataentryentity");
    }

    /**
     * The dialog receives the page type, the current parameter JSON and the chosen type's number.
     * Its title starts with the template's name. The result returns through closedCallBack as
     * paramsrcselected.
     */
    private void openParamsrc(IDataModel model) {
        String dataSrcType = (String) model.getValue("datasrctype");
        if (StringUtils.isEmpty(dataSrcType)) {
            this.getView().showMessage(
                    ResManager.loadKDString(
                            "请先选择数据源类型。",
                            "FSADataCollectionFormPlugin_3", "data-fsa-formplugin", new Object[0]));
            return;
        }
        // 弹出表单
        Map<String, Object> params = new HashMap<>();
        params.put("pageType", FSAParamTemplateCatelogEnum.DATASOURCE_FIELD);
        params.put("paramsrc_tag", model.getValue("paramsrc_tag"));
        params.put("paramNumber", dataSrcType);
        DynamicObject paramTemplate = FSAParamTemplateHelper.getParamDynamic(dataSrcType);
        String dataSrcTypeName = paramTemplate.getString("name");
        FSAF7Util f7 = new FSAF7Util(this, dataSrcTypeName + "的参数设置", "paramsrcselected", params);
        f7.open("fsa_srcparam_setting");
    }

    /**
     * 创建组合字段
     *
     * @param model
     * @param isUpdate
     */
    private void openCreateCombfield(IDataModel model, boolean isUpdate) {
        // With isUpdate false, the dialog is seeded with the source rows selected in the grid.
        // With isUpdate true, it gets the mapping rows of the current combination definition plus
        // an echo map of the members used across all definitions. The result returns through
        // closedCallBack as combfieldSelectCallback.
        IFormView view = this.getView();
        DynamicObject[] datacolsrcfilters;
        if (isUpdate) {
            // getEntryEntity on the child entry returns the mappings of the datacolcombfields row
            // that is current at this moment.
            DynamicObjectCollection colCombMappings = model.getEntryEntity("datacolcombmappings");
            datacolsrcfilters = colCombMappings.toArray(new DynamicObject[0]);
        } else {
            datacolsrcfilters = EntryUtil.selectGrid(this, "datacolsrcfilter");
            StringBuilder tipNoteInfo = new StringBuilder();
            for (DynamicObject datacolsrcfilter : datacolsrcfilters) {
                String dimNumber = datacolsrcfilter.getString("srcdimnumber");
                // Year and Period cannot be members. Their display names are collected with a
                // leading separator that substring(1) drops: names Year and Period build
                // 、Year、Period, which is shown as Year、Period.
                if ("Year".equalsIgnoreCase(dimNumber) || "Period".equalsIgnoreCase(dimNumber)) {
                    tipNoteInfo.append('、').append(datacolsrcfilter.getString("srcdimname"));
                }
            }
            if (StringUtils.isNotEmpty(tipNoteInfo)) {
                view.showTipNotification(
                        String.format(
                                ResManager.loadKDString("%s 不可作为度量维，请重新选择。",
                                        "FSADataCollectionFormPlugin_12", "data-fsa-formplugin", new Object[0]),
                                tipNoteInfo.substring(1)));
                return;
            }
        }
        // Reached when nothing is selected, or in update mode when the current definition has no
        // mappings.
        if (ArrayUtils.isEmpty(datacolsrcfilters)) {
            view.showMessage(
                    ResManager.loadKDString(
                            "请先选择源字段。",
                            "FSADataCollectionFormPlugin_2", "data-fsa-formplugin", new Object[0]));
            return;
        }
        // 弹出表单
        FSAF7Util f7 = new FSAF7Util(this, "添加度量属性", "combfieldSelectCallback", datacolsrcfilters);
        String params = (String) model.getValue("paramsrc_tag");
        f7.setCustomParam("paramsrc_tag", params);
        // 添加组合字段回显
        if (isUpdate) {
            // The echo map goes from srcfieldnumber to member number to {1: field name, 2: member
            // name}. Keys from the seed rows are put in first. Each definition is then made
            // current in turn so getEntryEntity returns its mappings, and a member seen twice
            // keeps its first names. Example: two definitions that both map Account member 1001
            // give one entry under Account. The last definition stays current afterwards.
            int rowCnt = model.getEntryRowCount("datacolcombfields");
            Map<String, Map<String, Map<Integer, String>>> echoMap = new HashMap<>(datacolsrcfilters.length);
            for (DynamicObject dyo : datacolsrcfilters) {
                echoMap.put(dyo.getString("srcfieldnumber"), new LinkedHashMap<>());
            }
            for (int i = 0; i < rowCnt; i++) {
                model.setEntryCurrentRowIndex("datacolcombfields", i);
                DynamicObjectCollection entryEntity = model.getEntryEntity("datacolcombmappings");
                for (DynamicObject dyo : entryEntity) {
                    String srcFieldNumber = dyo.getString("srcfieldnumber");
                    String srcFieldMemNumber = dyo.getString("srcfieldmemnumber");
                    Map<String, Map<Integer, String>> memberMap = echoMap.computeIfAbsent(srcFieldNumber, k -> new LinkedHashMap<>());
                    if (!memberMap.containsKey(srcFieldMemNumber)) {
                        String srcFieldName = dyo.getString("srcfieldname");
                        String srcFieldMemName = dyo.getString("srcfieldmemname");
                        Map<Integer, String> map = new HashMap<>();
                        map.put(1, srcFieldName);
                        map.put(2, srcFieldMemName);
                        memberMap.put(srcFieldMemNumber, map);
                    }
                }
            }
            f7.setCustomParam("customEchoMap", echoMap);
        }
        f7.open("fsa_combfield_setting");
    }

    // 组合字段选择回调
    private void combfieldSelectCallback(Object returnData) {
        // The dialog returns the complete list of combination definitions. Existing combination
        // measure rows are dropped and rebuilt from that list, and datacolcombfields is rebuilt
        // from scratch, so the result replaces the old set rather than adding to it. Selected
        // source rows used as members are removed from the source list.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        List<CombFiledModel> list = (List<CombFiledModel>) returnData;
        // 删除添加的源字段
        int[] selected = EntryUtil.selectToDo(this, "datacolsrcfilter", null);
        Set<Integer> deleted = new HashSet<>();
        // 获取缓存
        IPageCache pageCache = view.getPageCache();
        DynamicObjectCollection entryEntity = model.getEntryEntity("dataentryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            List<Integer> idxList = new LinkedList<>();
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyo = entryEntity.get(i);
                if (FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString().equals(dyo.getString("fieldcreatetype")) && FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dyo.getString("dimtype"))) {
                    idxList.add(i);
                }
            }
            // Removed in one call, with all indexes taken before any deletion.
            if (idxList.size() > 0) {
                // 删除已有的组合度量属性字段
                model.deleteEntryRows("dataentryentity", idxList.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        for (CombFiledModel returnModel : list) {
            // 往集合字段列表中添加组合字段
            this.addCompoundField(returnModel);
            // 需要删除源字段列表中原来的字段，额外放到缓存中
            if (selected.length > 0) {
                // A selected source row is marked for removal when its srcdimnumber matches any
                // member of this definition. The set keeps each index once, even when several
                // definitions use it.
                for (int lineNo : selected) {
                    // 如果这个源字段被加入组合字段中，则需要删除这个机那里
                    DynamicObject line = model.getEntryEntity("datacolsrcfilter").get(lineNo);
                    boolean in = false;
                    for (MemberModel membermodel : returnModel.getMemberModels()) {
                        if (!in && membermodel.getSrcFiledNumber().equals(line.getString("srcdimnumber"))) {
                            deleted.add(lineNo);
                            in = true;
                        }
                    }
                }
            }
        }
        model.deleteEntryData("datacolcombfields");
        // One definition row is created per returned model and filled in list order. The member
        // lists are kept by row index for the second pass.
        int[] datacolcombfieldRows = model.batchCreateNewEntryRow("datacolcombfields", list.size());
        int index = 0;
        Map<Integer, List<MemberModel>> map = new HashMap<>(16);
        for (int datacolcombfieldRow : datacolcombfieldRows) {
            model.setValue("COMBINATIONID", list.get(index).getCombinationId(), datacolcombfieldRow);
            model.setValue("combofieldfname", list.get(index).getCombFiledName(), datacolcombfieldRow);
            model.setValue("combofieldnumber", list.get(index).getCombFiledNumber(), datacolcombfieldRow);
            model.setValue("comdatatype", FSADataTypeEnum.FLOAT_TYPE.getCodeString(), datacolcombfieldRow);
            List<MemberModel> memberModels = list.get(index).getMemberModels();
            map.put(datacolcombfieldRow, memberModels);
            index++;
        }
        for (Map.Entry<Integer, List<MemberModel>> next : map.entrySet()) {
            int combRow = next.getKey();
            List<MemberModel> data = next.getValue();
            // Making the definition current first is what attaches the new mapping rows to it.
            // Each mapping records a member and its field, with float as data type.
            model.setEntryCurrentRowIndex("datacolcombfields", combRow);
            int[] datacolcombmappingsRows = model.batchCreateNewEntryRow("datacolcombmappings", data.size());
            int memberIndex = 0;
            for (int datacolcombmappingsRow : datacolcombmappingsRows) {
                model.setValue("srcfieldname", data.get(memberIndex).getSrcFiledName(), datacolcombmappingsRow);
                model.setValue("srcfieldnumber", data.get(memberIndex).getSrcFiledNumber(), datacolcombmappingsRow);
                model.setValue("srcfieldmemname", data.get(memberIndex).getMemberName(), datacolcombmappingsRow);
                model.setValue("srcfieldmemnumber", data.get(memberIndex).getMemberNumber(), datacolcombmappingsRow);
                model.setValue("comsrcdatatype", FSADataTypeEnum.FLOAT_TYPE.getCodeString(), datacolcombmappingsRow);
                memberIndex++;
            }
        }
        // 处理删除源字段后的更新
        for (Integer next : deleted) {
            // Before removal, each removed source row's default member is cached under the
            // module-scoped keys that getMembersTopOne reads, so the default comes back when the
            // dimension is written back to the source list.
            DynamicObject entryRowEntity = model.getEntryRowEntity("datacolsrcfilter", next);
            String number = entryRowEntity.getString("srcdimnumber");
            String srcDimDefault = entryRowEntity.getString("srcdimdefault");
            String srcDimDefaultName = entryRowEntity.getString("srcdimnamedefault");
            pageCache.put(CACHE_DEFAULT_NUMBER_ + getFromSrcParam().t1 + number, srcDimDefault);
            pageCache.put(CACHE_DEFAULT_NAME_ + getFromSrcParam().t1 + number, srcDimDefaultName);
        }
        // After members are moved out, the create button is disabled; deleteSelectedFields enables
        // it again once no combination measure is left.
        if (!deleted.isEmpty()) {
            model.deleteEntryRows("datacolsrcfilter", deleted.stream().mapToInt(Integer::intValue).toArray());
            view.updateView("datacolsrcfilter");
            view.setEnable(Boolean.FALSE, "createcombfield");
        }
    }

    /**
     * Moves the selected source rows into the collection fields. The callback builds one
     * collection row per selected row, and then the source rows are deleted in one call. With
     * nothing selected, a message is shown instead.
     */
    private void addField(IDataModel model) {
        int[] selected = EntryUtil.selectToDo(this, "datacolsrcfilter", p -> addField(p));
        if (selected.length == 0) {
            this.getView().showMessage(
                    ResManager.loadKDString(
                            "请选择需要添加的维度。",
                            "FSADataCollectionFormPlugin_1", "data-fsa-formplugin", new Object[0]));
            return;
        }

        // 删除源字段并添加到集合字段中
        model.deleteEntryRows("datacolsrcfilter", selected);
        this.getView().updateView("datacolsrcfilter");

    }

    /**
     * Adds the collection row for one combination definition. dimid takes the combination id,
     * which is the link changeCombFieldNameAndNumber and deleteField follow to datacolcombfields.
     * srcnumber repeats the combination number.
     */
    private void addCompoundField(CombFiledModel returnModel) {
        int newIndex = this.getModel().createNewEntryRow("dataentryentity");
        this.getModel().setValue("dimname", returnModel.getCombFiledName(), newIndex);
        this.getModel().setValue("dimnumber", returnModel.getCombFiledNumber(), newIndex);
        this.getModel().setValue("srcnumber", returnModel.getCombFiledNumber(), newIndex);
        this.getModel().setValue("fieldcreatetype", FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString(), newIndex);
        this.getModel().setValue("dimtype", FSADimensionTypeEnum.MEASURE_DIM.getCodeString(), newIndex);
        this.getModel().setValue("dimdatatype", FSADataTypeEnum.FLOAT_TYPE.getCodeString(), newIndex);
        this.getModel().setValue("dimid", returnModel.getCombinationId(), newIndex);
        this.getView().setEnable(Boolean.FALSE, newIndex, new String[]{"dimtype", "dimdatatype"});
    }

    /**
     * Builds one collection row from a source row and returns its index. Name and number go into
     * both the editable columns and the src columns, and deleteField later reads srcnumber and
     * srcname to rebuild the source row.
     */
    private int addField(DynamicObject datacolsrcfilter) {
        IDataModel model = this.getModel();
        int newIndex = model.createNewEntryRow("dataentryentity");
        IPageCache pageCache = this.getView().getPageCache();
        String srcName = datacolsrcfilter.getString("srcdimname");
        String srcnumber = datacolsrcfilter.getString("srcdimnumber");
        model.setValue("dimname", srcName, newIndex);
        model.setValue("srcname", srcName, newIndex);
        model.setValue("dimnumber", srcnumber, newIndex);
        model.setValue("srcnumber", srcnumber, newIndex);
        model.setValue("fieldcreatetype", FSAFieldTypeEnum.SOURCE_FIELD.getCodeString(), newIndex);
        String dimType = datacolsrcfilter.getString("srcdimtype");
        String dimDataType = datacolsrcfilter.getString("srcdimdatatype");
        model.setValue("dimtype", dimType, newIndex);

        // A measure is stored as float whatever the source says: a file column read as Integer has
        // integer data type in the source list but becomes float here.
        if (FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType)) {
            model.setValue("dimdatatype", FSADataTypeEnum.FLOAT_TYPE.getCodeString(), newIndex);
        } else {
            model.setValue("dimdatatype", dimDataType, newIndex);
        }

        // The source row's default member is cached under the module-scoped keys, so
        // getMembersTopOne returns it without a query if the field is moved back. The module id
        // comes from paramsrc_tag; when the JSON has no moduleId, string concatenation puts the
        // text null in the key, for example defaultNumber_nullAmount.
        pageCache.put(CACHE_DEFAULT_NUMBER_ + getFromSrcParam().t1 + srcnumber, datacolsrcfilter.getString("srcdimdefault"));
        pageCache.put(CACHE_DEFAULT_NAME_ + getFromSrcParam().t1 + srcnumber, datacolsrcfilter.getString("srcdimnamedefault"));
        // 数据源为文件时，获取程序识别的维度类型和数据类型
        pageCache.put(CACHE_DIM_TYPE_ + srcnumber, dimType);
        // 数据源为文件时，获取程序识别的维度类型和数据类型
        pageCache.put(CACHE_DIM_DATA_TYPE_ + srcnumber, dimDataType);

        // dimid is the OLAP dimension id that cache() stored for this dimension number.
        model.setValue("dimid", pageCache.get(CACHE_DIM_ID_ + srcnumber), newIndex);

        this.getView().setEnable(Boolean.FALSE, newIndex, new String[]{"dimdatatype"});
        return newIndex;
    }

    /**
     * Called by deleteSelectedFields with the selected collection rows while they are still in
     * dataentryentity. Source fields get a source row back. Combination fields lose their
     * definitions, and their member dimensions are written back as source rows. Without a
     * parameter source nothing is written back.
     */
    private void deleteField(List<DynamicObject> dynamicObjects) {
        // 需要删除的组合字段id
        List<Long> willRemoveCombIds = new ArrayList<>(16);
        IDataModel model = this.getModel();
        JSONObject jsonObject = (JSONObject) JSONObject.parse((String) model.getValue("paramsrc_tag"));
        if (jsonObject == null) {
            return;
        }
        Long moduleId = jsonObject.getLong("moduleId");
        Long viewId = jsonObject.getLong("OrgView");
        IPageCache pageCache = this.getView().getPageCache();
        String dataSrcType = (String) model.getValue("datasrctype");
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fieldcreatetype = dynamicObject.getString("fieldcreatetype");
            // A source field gets a new source row. For OLAP sources, the name comes from the
            // dimension cache and the default member from getMembersTopOne, which returns the
            // default cached when the field was added, or else the dimension's top member. The
            // type is always a string dimension.
            if (fieldcreatetype != null && FSAFieldTypeEnum.getEnum(fieldcreatetype) == FSAFieldTypeEnum.SOURCE_FIELD) {
                int newIndex = model.createNewEntryRow("datacolsrcfilter");
                String srcnumber = dynamicObject.getString("srcnumber");
                model.setValue("srcdimnumber", srcnumber, newIndex);
                if ("bcmParamSource".equals(dataSrcType)) {

                    model.setValue("srcdimname", pageCache.get(CACHE_DIM_NAME_ + srcnumber), newIndex);

                    // 修改源字段的默认值，改为删除组合字段，然后查询0角组成员并赋值带源字段的默认值中
                    Tuple2<String, String> membersTopOne = getMembersTopOne(moduleId, viewId, pageCache.get(CACHE_DIM_ENTITY_ + srcnumber), Long.parseLong(pageCache.get(CACHE_DIM_ID_ + srcnumber)), srcnumber);
                    String cacheDefaultName = membersTopOne.t1;
                    String cacheDefaultNumber = membersTopOne.t2;

                    model.setValue("srcdimdatatype", FSADataTypeEnum.STRING_TYPE.getCodeString(), newIndex);
                    model.setValue("srcdimtype", FSADimensionTypeEnum.DATA_DIM.getCodeString(), newIndex);
                    model.setValue("srcdimdefault", cacheDefaultNumber, newIndex);
                    model.setValue("srcdimnamedefault", cacheDefaultName, newIndex);
                } else if ("fileParamSource".equals(dataSrcType)) {
                    // 删除添加回集合字段的字段，字段名称为字段数据对象中的源字段名称信息，而不是应该从缓存中获取
                    model.setValue("srcdimname", dynamicObject.getString("srcname"), newIndex);
                    // For file sources, the types cached when the field was added are used first;
                    // if none were cached, the collection row's current types are used. Both
                    // defaults get the FSADataCollectionFormPlugin_7 text.
                    String dimDataType = pageCache.get(CACHE_DIM_DATA_TYPE_ + srcnumber);
                    String dimType = pageCache.get(CACHE_DIM_TYPE_ + srcnumber);
                    model.setValue("srcdimdatatype", StringUtils.isEmpty(dimDataType) ? dynamicObject.getString("dimdatatype") : dimDataType, newIndex);
                    model.setValue("srcdimtype", StringUtils.isEmpty(dimType) ? dynamicObject.getString("dimtype") : dimType, newIndex);
                    model.setValue("srcdimdefault", ResManager.loadKDString("无", "FSADataCollectionFormPlugin_7", "data-fsa-formplugin", new Object[0]), newIndex);
                    model.setValue("srcdimnamedefault", ResManager.loadKDString("无", "FSADataCollectionFormPlugin_7", "data-fsa-formplugin", new Object[0]), newIndex);
                }
            }
            // Combination rows only record their id here. Their definitions and members are
            // handled together after the loop.
            if (fieldcreatetype != null && FSAFieldTypeEnum.getEnum(fieldcreatetype) == FSAFieldTypeEnum.COMBINATION_FIELD) {
                Long dimid = (Long) dynamicObject.get("dimid");
                willRemoveCombIds.add(dimid);
            }
        }
        DynamicObjectCollection datacolcombfields = model.getEntryEntity("datacolcombfields");
        if (willRemoveCombIds.size() > 0) {
            List<Integer> willRemoveRows = new ArrayList<>(16);
            List<CombFiledModel> combFiledModels = new ArrayList<>(16);
            // Every definition is loaded, not only those being removed, because the kept ones
            // decide which members must stay out of the source list.
            for (int i = 0; i < datacolcombfields.size(); i++) {
                CombFiledModel combFiledModel = new CombFiledModel();
                DynamicObject dynamicObject = datacolcombfields.get(i);
                combFiledModel.loadFromDynamicObject(dynamicObject);
                combFiledModels.add(combFiledModel);
                if (willRemoveCombIds.contains(combFiledModel.getCombinationId())) {
                    willRemoveRows.add(i);
                }
            }
            int[] rowsArray = new int[willRemoveRows.size()];
            for (int i = 0; i < willRemoveRows.size(); i++) {
                rowsArray[i] = willRemoveRows.get(i);
            }
            // 如果源字段，不在不被删除的组合字段中或者集合字段中，则回写到源字段中
            DynamicObjectCollection dataentryentity = this.getModel().getEntryEntity("dataentryentity");
            // Kept ids are the combination rows in the collection entry whose id is not being
            // removed, and their members stay out of the source list. Example: removing definition
            // A (Account, Entity) while B (Entity) stays writes back only Account.
            List<Long> notRemoveIds = this.getNotRemoveIds(dataentryentity, willRemoveCombIds);
            Set<String> notRemoveSrcNumber = this.getNotRemoveSrcNumber(combFiledModels, notRemoveIds);
            this.getNotExistAndWriteBackSrc(combFiledModels, willRemoveCombIds, notRemoveSrcNumber);

            // Definitions are deleted last, after their members have been read for the write-back.
            model.deleteEntryRows("datacolcombfields", rowsArray);
            this.getView().updateView("datacolcombfields");
        }
    }

    /**
     * Returns (moduleId, viewId) read from the moduleId and OrgView keys of the parameter JSON;
     * either one is null when its key is absent.
     */
    public Tuple2<Long, Long> getFromSrcParam() {
        JSONObject jsonObject = (JSONObject) JSONObject.parse((String) this.getModel().getValue("paramsrc_tag"));
        Long moduleId = jsonObject.getLong("moduleId");
        Long viewId = jsonObject.getLong("OrgView");
        return new Tuple2<>(moduleId, viewId);
    }

    /**
     * 所有的成员都不为被删除的组合字段中，也不在集合字段中，则会被回写会源字段
     *
     * @param combFiledModels
     * @param willRemoveCombIds
     * @param notRemoveSrcNumber
     */
    private void getNotExistAndWriteBackSrc(List<CombFiledModel> combFiledModels, List<Long> willRemoveCombIds, Set<String> notRemoveSrcNumber) {
        // Collects the members of removed definitions whose source field is not used by a kept
        // one. It keeps one name per source field, the first one seen, and appends one string
        // dimension source row for each, with its default member.
        List<MemberModel> list = combFiledModels.stream()
                .filter(p -> willRemoveCombIds.contains(p.getCombinationId()))
                .flatMap(p -> p.getMemberModels().stream())
                .filter(p -> !notRemoveSrcNumber.contains(p.getSrcFiledNumber()))
                .collect(Collectors.toList());
        Map<String, String> map = new HashMap<>(16);
        if (list.size() > 0) {
            for (MemberModel memberModel : list) {
                if (map.containsKey(memberModel.getSrcFiledNumber())) {
                    continue;
                }
                map.put(memberModel.getSrcFiledNumber(), memberModel.getSrcFiledName());
            }
        }
        if (map.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getView().getPageCache();
        Tuple2<Long, Long> fromSrcParam = this.getFromSrcParam();
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        // Rows are created in one batch of map.size() and paired with the entries by advancing the
        // map's iterator once per row, so the counts match. Row order follows the HashMap's
        // iteration order.
        int[] addRows = model.batchCreateNewEntryRow("datacolsrcfilter", map.size());
        for (int addRow : addRows) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            model.setValue("srcdimnumber", key, addRow);
            model.setValue("srcdimname", next.getValue(), addRow);
            model.setValue("srcdimdatatype", FSADataTypeEnum.STRING_TYPE.getCodeString(), addRow);
            model.setValue("srcdimtype", FSADimensionTypeEnum.DATA_DIM.getCodeString(), addRow);
            Tuple2<String, String> membersTopOne = getMembersTopOne(fromSrcParam.t1, fromSrcParam.t2, pageCache.get(CACHE_DIM_ENTITY_ + key), Long.parseLong(pageCache.get(CACHE_DIM_ID_ + key)), key);
            model.setValue("srcdimdefault", membersTopOne.t2, addRow);
            model.setValue("srcdimnamedefault", membersTopOne.t1, addRow);
        }
    }

    /**
     * Ids of the combination rows still in the collection entry, minus those being removed. The
     * removed rows are still present at this point, which is why they are filtered out by id.
     */
    private List<Long> getNotRemoveIds(DynamicObjectCollection dataentryentity, List<Long> willRemoveIds) {
        return dataentryentity.stream()
                .filter(p -> p.getString("fieldcreatetype").equals(FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString()))
                .map(p -> p.getLong("dimid"))
                .filter(p -> !willRemoveIds.contains(p))
                .collect(Collectors.toList());
    }

    /**
     * Every source field number used by a member of a kept definition.
     */
    private Set<String> getNotRemoveSrcNumber(List<CombFiledModel> combFiledModels, List<Long> notRemoveIds) {
        return combFiledModels.stream()
                .filter(p -> notRemoveIds.contains(p.getCombinationId()))
                .flatMap(p -> p.getMemberModels().stream().map(q -> q.getSrcFiledNumber()))
                .collect(Collectors.toSet());
    }

    /**
     * A dialog closed without a result returns null, and that is ignored for every action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "paramsrcselected":
                Map selectedParams = (Map) returnData;
                String oldParamSrcValue = (String) model.getValue("paramsrc_tag");
                String oldParamSrcNameValue = (String) model.getValue("paramsrcname");
                // The dialog's map is stored as JSON in paramsrc_tag. When there was already a
                // value, this setValue reaches paramsrcChange, which asks before resetting the
                // entries.
                String paramSrc = SerializationUtils.toJsonString(selectedParams);
                model.setValue("paramsrc_tag", paramSrc);
                String dataSrcType = (String) model.getValue("datasrctype");
                StringBuilder paramSrcName = new StringBuilder();
                // The display name is built in the order of the template's parameter entries. With
                // no template or no entries it stays empty.
                DynamicObject paramTemplate = FSAParamTemplateHelper.getParamDynamic(dataSrcType);
                if (paramTemplate != null) {
                    DynamicObjectCollection entryEntity = paramTemplate.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        for (DynamicObject entry : entryEntity) {
                            String paramNumber = entry.getString("paramNumber");
                            // The display name joins selectedParams[paramNumber + "name"] for each
                            // template parameter in order, skipping empty ones: "X" and "Y" give
                            // "X,Y".
                            String name = (String) selectedParams.get(paramNumber + "name");
                            if (StringUtils.isNotEmpty(name)) {
                                if (paramSrcName.length() == 0) {
                                    paramSrcName.append(name);
                                } else {
                                    paramSrcName.append(',').append(name);
                                }
                            }
                        }
                    }
                }
                model.setValue("paramsrcname", paramSrcName);
                if (StringUtils.isEmpty(oldParamSrcValue)) {
                    // 选择了源字段返回值，显示出字段
                    if ("bcmParamSource".equals(dataSrcType)) {
                        showDim(paramSrc);
                    } else {
                        this.openOffLineDataPreview(view, dataSrcType);
                    }
                } else {
                    // 保留之前的参数设置值
                    view.getPageCache().put("paramsrc_tag", oldParamSrcValue);
                    view.getPageCache().put("paramsrcname", oldParamSrcNameValue);
                    // The question raised by the setValue above is answered only later, so the old
                    // values cached above are ready when confirmCallBack restores them on No. For
                    // file sources, the old preview page found by its cached id is closed and a
                    // new one is opened for the new parameters.
                    if ("fileParamSource".equals(dataSrcType)) {
                        // 如果切换了文件的预览配置，关闭打开的窗口，重新打开一个新的
                        IFormView configView = view.getView(this.getPageCache().get("offlinedata_pageid"));
                        if (configView != null) {
                            configView.close();
                        }
                        this.openOffLineDataPreview(view, dataSrcType);
                    }
                }
                break;
            // 修改参数设置，修改集合字段的维度设置弹框返回值
            case "setparam":
                // The parameter dialog returns the full set of values. subentryentity is emptied
                // and refilled with one number/value row per map entry.
                Map<?, ?> paramValues = (Map<?, ?>) returnData;
                // 先删除所有体字段
                this.getModel().deleteEntryData("subentryentity");
                for (Map.Entry<?, ?> next : paramValues.entrySet()) {
                    int row = model.createNewEntryRow("subentryentity");
                    model.setValue("paramnumber", next.getKey(), row);
                    model.setValue("paramvalue", next.getValue(), row);
                }
                break;
            case "combfieldSelectCallback":
                combfieldSelectCallback(returnData);
                break;
            case "selectMember":
                selectMemberCallback(returnData);
                break;
            default:
        }

    }

    /**
     * Writes the picked member to the current source row, the same row openSelectMemberF7 read
     * when it opened the picker.
     */
    private void selectMemberCallback(Object returnData) {
        FSAMemberSelectF7Plugin.MemberModel memberModel = (FSAMemberSelectF7Plugin.MemberModel) returnData;
        IDataModel model = this.getModel();
        int writeIndex = model.getEntryCurrentRowIndex("datacolsrcfilter");
        model.setValue("srcdimdefault", memberModel.getNumber(), writeIndex);
        model.setValue("srcdimnamedefault", memberModel.getName(), writeIndex);
    }

    /**
     * Appends one source row per dimension of the module, in the map's order. Each row has the map
     * key as number, string dimension type, and the dimension's top member as default. Each
     * dimension's id, name and entity are cached for later write-back, and the rows are created in
     * one batch through a TableValueSetter.
     */
    private void showDim(String paramSrc) {
        Long moduleId = JSONObject.parseObject(paramSrc).getLong("moduleId");
        Map<String, OlapServerDimemsionMetaInfo> olapServerDimemsionMetaInfoMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        JSONObject json = JSONObject.parseObject((String) model.getValue("paramsrc_tag"));
        Long viewId = json.getLong("OrgView");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("srcdimnumber");
        vs.addField("srcdimname");
        vs.addField("srcdimtype");
        vs.addField("srcdimdatatype");
        vs.addField("srcdimdefault");
        vs.addField("srcdimnamedefault");
        for (Map.Entry<String, OlapServerDimemsionMetaInfo> entry : olapServerDimemsionMetaInfoMap.entrySet()) {
            OlapServerDimemsionMetaInfo value = entry.getValue();
            // 默认值为维度根节点下的第一个成员
            Tuple2<String, String> membersTopOne = this.getMembersTopOne(moduleId, viewId, value.getDimEntityName(), value.getId(), value.getNumber());
            vs.addRow(entry.getKey(), value.getName(), FSADimensionTypeEnum.DATA_DIM.getCodeString(),
                    FSADataTypeEnum.STRING_TYPE.getCodeString(), membersTopOne.t2, membersTopOne.t1);
            this.cache(value.getNumber(), value.getId(), value.getName(), value.getDimEntityName());
        }
        model.batchCreateNewEntryRow("datacolsrcfilter", vs);
        model.endInit();
        this.getView().updateView("datacolsrcfilter");
    }

    /**
     * Rebuilds the source list from a file. It returns without change unless both column names and
     * classes are present. Otherwise all three entries are cleared and one source row is added per
     * column, with the FSADataCollectionFormPlugin_7 text as default.
     */
    private void showDimFromFile(FSAFileInfoModel fileInfoModel) {
        List<String> columnList = fileInfoModel.getColumnList();
        List<Class> classList = fileInfoModel.getClassList();
        if (columnList == null || columnList.isEmpty() || classList == null || classList.isEmpty()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // 删除老配置的源字段、集合字段、集合中的组合字段定义
        dataModel.deleteEntryData("datacolsrcfilter");
        dataModel.deleteEntryData("dataentryentity");
        dataModel.deleteEntryData("datacolcombfields");
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("srcdimnumber");
        vs.addField("srcdimname");
        vs.addField("srcdimdatatype");
        vs.addField("srcdimtype");
        vs.addField("srcdimdefault");
        vs.addField("srcdimnamedefault");
        int columnIdx = 0;
        for (String column : columnList) {
            String columnNum;
            // 如果列名不是字母开头命名，则重新设置一个字段
            if (!column.matches("^\\w+$") || column.length() > 50) {
                columnNum = "field" + (columnIdx + 1);
            } else {
                columnNum = column;
            }
            String columnName = column.length() > 50 ? columnNum : column;
            // The type array holds the data type first and the dim type second, matching the order
            // of the srcdimdatatype and srcdimtype fields added above.
            String[] typeArr = getSrcType(columnIdx, classList);
            vs.addRow(columnNum, columnName, typeArr[0], typeArr[1],
                    ResManager.loadKDString("无", "FSADataCollectionFormPlugin_7", "data-fsa-formplugin", new Object[0]),
                    ResManager.loadKDString("无", "FSADataCollectionFormPlugin_7", "data-fsa-formplugin", new Object[0]));
            columnIdx++;
        }

        model.batchCreateNewEntryRow("datacolsrcfilter", vs);
        model.endInit();
        this.getView().updateView("datacolsrcfilter");
    }

    /**
     * Maps a column's Java class to {data type, dim type}. Date gives date/date, Object gives
     * basic data/dimension, and Long, Double, BigInteger and BigDecimal give float/measure.
     * Integer gives integer/measure, and anything else gives string/dimension. An index beyond the
     * class list leaves both entries null.
     */
    private String[] getSrcType(int columnIdx, List<Class> classList) {
        String[] strArr = new String[2];
        if (classList.size() > columnIdx) {
            Class clazz = classList.get(columnIdx);
            // Date -> 日期维
            if (Date.class.equals(clazz)) {
                strArr[0] = FSADataTypeEnum.DATE_TYPE.getCodeString();
                strArr[1] = FSADimensionTypeEnum.DATE_DIM.getCodeString();
                // Object -> 数据维
            } else if (Object.class.equals(clazz)) {
                strArr[0] = FSADataTypeEnum.BASICDATA_TYPE.getCodeString();
                strArr[1] = FSADimensionTypeEnum.DATA_DIM.getCodeString();
                // Long、Double、BigInteger、BigDecimal -> 度量
            } else if (Long.class.equals(clazz) || Double.class.equals(clazz) || BigInteger.class.equals(clazz) || BigDecimal.class.equals(clazz)) {
                strArr[0] = FSADataTypeEnum.FLOAT_TYPE.getCodeString();
                strArr[1] = FSADimensionTypeEnum.MEASURE_DIM.getCodeString();
            } else if (Integer.class.equals(clazz)) {
                strArr[0] = FSADataTypeEnum.INTEGER_TYPE.getCodeString();
                strArr[1] = FSADimensionTypeEnum.MEASURE_DIM.getCodeString();
            } else {
                // 默认为数据维，对应的数据类型为字符类型
                strArr[0] = FSADataTypeEnum.STRING_TYPE.getCodeString();
                strArr[1] = FSADimensionTypeEnum.DATA_DIM.getCodeString();
            }
        }
        return strArr;
    }

    /**
     * 获取维度成员根节点下的第一个孩子的名称
     *
     * @param moduleId
     * @param viewId
     * @param entity
     * @param dimid
     * @param dimnumber
     * @return
     */
    private Tuple2<String, String> getMembersTopOne(Long moduleId, Long viewId, String entity, Long dimid, String dimnumber) {
        // The result is (name, number): t1 is the member name, t2 its number. Defaults are cached
        // per module and dimension: moduleId 12 and dimension "Entity" give the key
        // "defaultNumber_12Entity", the keys under which addField keeps the default a source row had.
        IPageCache pageCache = this.getView().getPageCache();
        String filterNumber = pageCache.get(CACHE_DEFAULT_NUMBER_ + moduleId + dimnumber);
        String filterName = pageCache.get(CACHE_DEFAULT_NAME_ + moduleId + dimnumber);
        // A cached pair is used only when both parts are non-empty; otherwise the top member is
        // queried.
        if (StringUtils.isNotEmpty(filterNumber) && StringUtils.isNotEmpty(filterName)) {
            return new Tuple2<>(filterName, filterNumber);
        }
        OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = FSABcmDataProvider.loadDimensionMembersTopOne(moduleId, viewId, entity, dimid, dimnumber);
        if (olapServerDimMemberMetaInfo != null) {
            filterName = olapServerDimMemberMetaInfo.getName();
            filterNumber = olapServerDimMemberMetaInfo.getNumber();
        }
        // The pair is cached even when no member was found; in that case it holds the values read
        // from the cache above.
        pageCache.put(CACHE_DEFAULT_NAME_ + moduleId + dimnumber, filterName);
        pageCache.put(CACHE_DEFAULT_NUMBER_ + moduleId + dimnumber, filterNumber);
        return new Tuple2<>(filterName, filterNumber);

    }

    /**
     * Runs from the bind and load hooks when OLAP parameters are present. Source rows whose number
     * is a dimension of the module get its current name and the string dimension type, and rows
     * with other numbers are left untouched. Every dimension is cached, including those already
     * moved into collection fields, because moving them back reads the cached id, name and entity.
     */
    private void showDimEdit(Long moduleId) {
        IDataModel model = this.getModel();
        Map<String, OlapServerDimemsionMetaInfo> olapServerDimemsionMetaInfoMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
        Iterator<Map.Entry<String, OlapServerDimemsionMetaInfo>> iterator = olapServerDimemsionMetaInfoMap.entrySet().iterator();
        DynamicObjectCollection datacolsrcfilter = model.getEntryEntity("datacolsrcfilter");
        Map<String, Integer> numberRowMap = new HashMap<>(10);
        for (int i = 0; i < datacolsrcfilter.size(); i++) {
            DynamicObject dynamicObject = datacolsrcfilter.get(i);
            String srcdimnumber = dynamicObject.getString("srcdimnumber");
            numberRowMap.put(srcdimnumber, i);
        }
        while (iterator.hasNext()) {
            Map.Entry<String, OlapServerDimemsionMetaInfo> next = iterator.next();
            String number = next.getKey();
            OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = next.getValue();
            Integer rowIndex = numberRowMap.get(number);
            if (rowIndex != null) {
                model.setValue("srcdimname", olapServerDimemsionMetaInfo.getName(), rowIndex);
                model.setValue("srcdimtype", FSADimensionTypeEnum.DATA_DIM.getCodeString(), rowIndex);
                model.setValue("srcdimdatatype", FSADataTypeEnum.STRING_TYPE.getCodeString(), rowIndex);
            }
            this.cache(number, olapServerDimemsionMetaInfo.getId(), olapServerDimemsionMetaInfo.getName(), olapServerDimemsionMetaInfo.getDimEntityName());

        }
    }

    /**
     * Stores id, name and entity under the dimension number: id 1001 and number Entity give
     * id_Entity = 1001. The id is stored as text and parsed back with Long.parseLong when a source
     * row is rebuilt.
     */
    private void cache(String key, Long id, String name, String entityName) {
        this.getPageCache().put(CACHE_DIM_ID_ + key, String.valueOf(id));
        this.getPageCache().put(CACHE_DIM_NAME_ + key, name);
        this.getPageCache().put(CACHE_DIM_ENTITY_ + key, entityName);
    }

    /**
     * Locks the type columns on combination rows and writes the dimsetup link text on every row.
     * These are model writes, which is why callers reset the dirty flag afterwards. The create
     * button is off while the record is referenced or a combination measure exists.
     */
    private void editDataEntryEntityInit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection dataentryentity = model.getEntryEntity("dataentryentity");
        for (int i = 0; i < dataentryentity.size(); i++) {
            DynamicObject dynamicObject = dataentryentity.get(i);
            String fieldcreatetype = dynamicObject.getString("fieldcreatetype");
            if (FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString().equals(fieldcreatetype)) {
                view.setEnable(Boolean.FALSE, i, new String[]{"dimtype", "dimdatatype"});
            }
            this.getModel().setValue("dimsetup", "设置", i);
        }
        if (isQuoted || this.checkHasMeasure(false)) {
            view.setEnable(Boolean.FALSE, "createcombfield");
        } else {
            view.setEnable(Boolean.TRUE, "createcombfield");
        }
        String dataSrcType = (String) model.getValue("datasrctype");
        if ("bcmParamSource".equals(dataSrcType)) {
            view.setVisible(Boolean.TRUE, "updatemeasure");
        } else if ("fileParamSource".equals(dataSrcType)) {
            view.setVisible(Boolean.FALSE, "updatemeasure");
        }
    }

    /**
     * File sources return here, since their source rows come from showDimFromFile. When parameters
     * are present, the module id is taken from the JSON and the saved source rows are refreshed.
     */
    private void editDatacolsrcfilterInit() {
        IDataModel model = this.getModel();
        String dataSrcType = (String) model.getValue("datasrctype");
        // 文件不需要显示字段
        if ("fileParamSource".equals(dataSrcType)) {
            return;
        }
        String paramsrc = (String) model.getValue("paramsrc_tag");
        if (StringUtils.isNotEmpty(paramsrc)) {
            JSONObject jsonObject = (JSONObject) JSONObject.parse(paramsrc);
            Long moduleId = (Long) jsonObject.get("moduleId");
            this.showDimEdit(moduleId);
        }
    }

    /**
     * The dialog gets the current row's parameter rows as a number-to-value map, plus the page
     * type, whether the record is referenced, and the row's field creation type. The result
     * returns as setparam and replaces those rows.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if (hyperLinkClickEvent.getFieldName().equals("dimsetup")) {
            // 数据集合体字段参数设置
            Map<String, Object> params = new HashMap<>();
            DynamicObjectCollection subentryentity = this.getModel().getEntryEntity("subentryentity");
            for (DynamicObject row : subentryentity) {
                params.put(row.getString("paramnumber"), row.getString("paramvalue"));
            }
            params.put("pageType", FSAParamTemplateCatelogEnum.COMBINATION_PARAM);
            // isQuote is queried again rather than read from isQuoted.
            params.put("isQuote", checkQuote());
            params.put("createtype", this.getModel().getValue("fieldcreatetype"));
            // 弹出表单
            FSAF7Util f7 = new FSAF7Util(this, "字段参数设置", "setparam", params);
            f7.open("fsa_srcparam_setting");
        }
    }

    /**
     * SaveAndNew leaves a mark in the page cache, and any New that arrives while the mark is
     * present is cancelled. The mark is removed in afterDoOperation when no enable question is
     * needed, or in confirmCallBack right before New is invoked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String saveAndNewCache = this.getView().getPageCache().get("SaveAndNew");
        if (operate instanceof New && StringUtils.isNotEmpty(saveAndNewCache)) {
            args.setCancel(true);
        } else if (operate instanceof SaveAndNew) {
            this.getPageCache().put("SaveAndNew", "1");
        }
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
        } else if ("saveandnew".equals(operateKey)) {
        }
    }

    /**
     * 保存新建,新建完成之后,再起一个弹框,是否启动当前的数据集合
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After a successful save of a disabled record (enable 0), asks whether to enable it. The
        // SaveAndNew question carries the custom value "new", which confirmCallBack uses to run
        // New after the answer; the plain Save question carries none.
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        IFormView view = this.getView();
        if (source instanceof SaveAndNew) {//保存新建操作监听
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                SaveAndNew save = (SaveAndNew) source;
                // 根据界面启用状态生成是否执行启用的弹框
                String enable = (String) save.getView().getModel().getValue("enable");
                if ("0".equals(enable)) {
                    view.showConfirm(
                            ResManager.loadKDString("保存成功，是否马上启用？",
                                    "FSADataCollectionFormPlugin_6", "data-fsa-formplugin", new Object[0]),
                            null,
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("CHANGE_ENABLE", this),
                            null,
                            "new");
                } else {
                    // The record is already enabled, so no question is asked, and the mark is
                    // cleared here so New is no longer held back.
                    this.getPageCache().remove("SaveAndNew");
                }
            }
        } else if (source instanceof Save) {//保存操作监听
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Save save = (Save) source;
                // 根据界面启用状态生成是否执行启用的弹框
                String enable = (String) save.getView().getModel().getValue("enable");
                if ("0".equals(enable)) {
                    view.showConfirm(
                            ResManager.loadKDString("保存成功，是否马上启用？",
                                    "FSADataCollectionFormPlugin_6", "data-fsa-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("CHANGE_ENABLE", this));
                } else {
                    this.getPageCache().remove("SaveAndNew");
                }
            }
        }
    }

}
