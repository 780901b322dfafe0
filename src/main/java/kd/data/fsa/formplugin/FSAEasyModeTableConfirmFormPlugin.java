/*
 * Builds and runs the table-confirmation step of a multi-step wizard. On the first init it fills
 * the table name and number, a page-dimension entry, a template-dimension entry, a panel of
 * fixed-condition labels and the columns of a preview grid. Clicking a page-dimension member cell
 * opens a single- or multi-member selector, and closedCallBack stores the chosen members as JSON
 * in the page cache under "cache_table_confirm_map", keyed by the callback action id.
 * propertyChanged raises a change flag. previousStep and nextStep copy form values and cached
 * members into the EasyModel only when that flag is set, and nextStep then validates and hands the
 * model to the write-back service.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.formplugin.FSAEasyModelBusFormPlugin.DimFilter;
import kd.data.fsa.formplugin.FSAEasyModelBusFormPlugin.EasyModel;
import kd.data.fsa.formplugin.FSAEasyModelBusFormPlugin.EasyModelMessage;
import kd.data.fsa.formplugin.FSAEasyModelBusFormPlugin.MemberFilter;
import kd.data.fsa.formplugin.FSAEasyModelBusFormPlugin.TabStep;
import kd.data.fsa.formplugin.FSAMemberSelectF7Plugin.MemberModel;
import kd.data.fsa.formplugin.util.BaseDataUtil;
import kd.data.fsa.formplugin.util.FSAWriteBackQueryInfoWorkService;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.olap.Template;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSAJSONUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Wizard step whose state lives in the page cache and form model, not in fields: the init flag,
 * the change flag, the creation timestamp, the member map and the "templateCache" template JSON.
 */
public class FSAEasyModeTableConfirmFormPlugin extends AbstractFormPlugin implements TabStep {

    /**
     * Builds the page only once per cache lifetime: the "table_confirm" flag is written before
     * building, so later inits are no-ops until clear() removes it. Messages that are not
     * EasyModel only set the flag.
     */
    @Override
    public void init(EasyModelMessage easyModelMessage) {
        IPageCache pageCache = this.getPageCache();
        if(StringUtils.isEmpty(pageCache.get(FSACommonConstant.buildCacheKey("table_confirm")))){
            pageCache.put(FSACommonConstant.buildCacheKey("table_confirm"),"true");
            if(easyModelMessage instanceof FSAEasyModelBusFormPlugin.EasyModel){
                constructTableConfirmPage((FSAEasyModelBusFormPlugin.EasyModel)easyModelMessage);
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click() never receives clicks on the member cell, so no
        // selector opens.
        this.addClickListeners("pagedim_member");
    }

    /**
     * Fills every part of the page from the model's dimension filters. Table name and number are
     * kept if the model already has them, which lets the wizard return to this step without losing
     * edits.
     */
    private void constructTableConfirmPage(FSAEasyModelBusFormPlugin.EasyModel easyModel){

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The 12-character timestamp is cached so updateEasyModelData can pass the same string to
        // the model as its time format string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String timeFormat = simpleDateFormat.format(new Date());
        this.getPageCache().put("cache_current_time",timeFormat);
        //此处设计为避免过长，做了折中处理
        String templateName = easyModel.getTemplateName().length() > 7 ? easyModel.getTemplateName().substring(0,7) : easyModel.getTemplateName();
        // Lower-casing plus digit-only timestamps lets a generated number pass validate's
        // [0-9a-z_] check whenever the first 7 template-number characters do.
        String templateNumber = easyModel.getTemplateNumber().length() > 7 ? easyModel.getTemplateNumber().substring(0,7).toLowerCase() : easyModel.getTemplateNumber().toLowerCase();

        model.setValue("tablename",easyModel.getTableName() == null ? templateName + timeFormat: easyModel.getTableName());
        model.setValue("tablenumber",easyModel.getTableNumber() == null ? templateNumber + timeFormat : easyModel.getTableNumber());

        // Entry rows are built between beginInit and endInit, and the entry views are refreshed
        // only after endInit.
        model.beginInit();

        List<DimFilter> dimFilters = easyModel.getDimFilters();
        // headerList collects preview headers in order: PRESET, REQUIRED and ROW_DIMENSION names
        // first, then one header per member combination appended after the loop.
        List<String> headerList = new ArrayList<>(dimFilters.size());
        List<List<String>> columnDimensionList = new ArrayList<>(5);
        List<List<String>> descartesResultList = new ArrayList<>(5);
        List<String> disPlayNameList = new ArrayList<>();

        // Both entries are emptied first so a rebuild does not append duplicate rows.
        model.deleteEntryData("tmpldim_entry");
        model.deleteEntryData("pagedim_entry");

        for (DimFilter dimFilter:dimFilters){
            // Null filters are skipped rather than failing the whole page.
            if(dimFilter == null){
                continue;
            }

            FSAFilterModeEnum filterModeEnum = FSAFilterModeEnum.getEnum(dimFilter.getFilterMode());
            switch (filterModeEnum) {
                // Preset and required dimensions become page-dimension rows. Members A and B with
                // ids 1 and 2 give the cell "A;B" and member_id_set "[1,2]", which click() later
                // parses back into a Long set.
                case PRESET:
                case REQUIRED:
                    headerList.add(dimFilter.getName());
                    StringBuilder disPlayName = null;
                    List<MemberFilter> memberFilters = dimFilter.getMemberFilters();
                    Set<Long> memberIds = new HashSet<>(memberFilters.size());
                    for (MemberFilter memberFilter:memberFilters){

                        // The builder is created lazily, so a dimension without members leaves it
                        // null and the cell is set to null rather than an empty string.
                        if(disPlayName == null){
                            disPlayName = new StringBuilder();
                        }

                        disPlayName.append(memberFilter.getName()).append(';');
                        memberIds.add(memberFilter.getId());
                    }

                    int dataEntryRow = model.createNewEntryRow("pagedim_entry");
                    model.setValue("pagedim_dimname", dimFilter.getName(), dataEntryRow);
                    model.setValue("pagedim_dimnumber", dimFilter.getNumber(), dataEntryRow);
                    // substring drops the trailing ';'. With no members, member_id_set still
                    // becomes "[]".
                    model.setValue("pagedim_member", disPlayName == null ? null : disPlayName.substring(0,disPlayName.length() - 1), dataEntryRow);
                    model.setValue("member_id_set", JSON.toJSONString(memberIds) ,dataEntryRow);
                    break;
                // Fixed conditions are shown only as "name : first member" labels in the hidden
                // panel. Further members are not displayed, and an empty list leaves just "name :
                // ".
                case FIXED_CONDITION:
                    StringBuilder dimFilterDisplay = new StringBuilder();
                    dimFilterDisplay.append(dimFilter.getName()).append(" : ");
                    List<MemberFilter> filters = dimFilter.getMemberFilters();
                    if (!filters.isEmpty()) {
                        dimFilterDisplay.append(filters.get(0).getName());
                    }
                    disPlayNameList.add(dimFilterDisplay.toString());
                    break;
                // No break here: a row dimension adds its name as a header, then falls through, so
                // its members also go to the template entry and into columnDimensionList.
                case ROW_DIMENSION:
                    headerList.add(dimFilter.getName());
                case COLUMN_DIMENSION:
                    disPlayName = new StringBuilder();
                    List<MemberFilter> columnMemberFilters = dimFilter.getMemberFilters();
                    // An empty member list only raises a tip; the dimension still gets a row and
                    // contributes an empty list to the combinations.
                    if (columnMemberFilters.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该模板列维成员值为空，请重新选择。", "FSAEasyModeTableConfirmFormPlugin_2", "data-fsa-formplugin", new Object[0]));
                    }
                    List<String> columnMembers = new ArrayList<>(10);
                    for (MemberFilter filter : columnMemberFilters) {
                        String memberName = filter.getName();
                        columnMembers.add(memberName);
                        // Template-entry members are joined with '、', unlike the ';' used for page
                        // dimensions.
                        disPlayName.append(memberName).append('、');
                    }

                    dataEntryRow = model.createNewEntryRow("tmpldim_entry");
                    model.setValue("tmpldim_dimname", dimFilter.getName(), dataEntryRow);
                    model.setValue("tmpldim_dimnumber", dimFilter.getNumber(), dataEntryRow);
                    // The trailing '、' is removed; no members gives an empty cell.
                    model.setValue("tmpldim_member", StringUtils.isEmpty(disPlayName.toString()) ? "" : disPlayName.substring(0,disPlayName.length() - 1), dataEntryRow);
                    columnDimensionList.add(columnMembers);
                    break;
                default:
                    break;
            }

        }
        model.endInit();
        this.getView().updateView("tmpldim_entry");
        this.getView().updateView("pagedim_entry");
        // The fixed-condition panel is replaced on every build: the old "hidedim_panel" is deleted
        // before the new one is added, so the two cannot coexist.
        Container container = this.getView().getControl("hidedim_flex");

        container.deleteControls(new String[] { "hidedim_panel" });
        FlexPanelAp cardPanel = this.createCardPanel(disPlayNameList);
        // Overrides the collapsible setting made in createCardPanel, so this panel cannot be
        // collapsed.
        cardPanel.setCollapsible(false);
        container.setDroppable(false);
        List<Map<String, Object>> items = new ArrayList<>();
        // The runtime child controls are indexed on the view so the dynamically added labels can
        // be resolved at runtime.
        List<Control> controlList = ((Container)cardPanel.buildRuntimeControl()).getItems();
        items.add(cardPanel.createControl());
        container.addControls(items);
        this.getView().createControlIndex(controlList);

        this.getModel().deleteEntryData("table_preview_entry");
        // Each list produced from columnDimensionList is joined with '_' into one header, so a
        // combination [A, X] becomes the header and data index "A_X".
        BaseDataUtil.descartes(columnDimensionList, descartesResultList, 0, new ArrayList<>(0));
        for (List<String> columnFields:descartesResultList){
            headerList.add(StringUtils.join(columnFields, '_'));
        }
        // The grid is created only when there is at least one header.
        if(!CollectionUtils.isEmpty(headerList)){
            this.createGrid(headerList, "table_preview_entry");
        }
    }
    /**
     * Any edit to the tracked fields raises the change flag. Clearing a page-dimension member also
     * resets that row's mapping.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        switch (propertyName){
            case "pagedim_member" :
                // Only the first change in the set is examined.
                ChangeData changeData = e.getChangeSet()[0];
                //如果进入空的情况下，清空成员取值映射
                if(changeData.getNewValue().toString().isEmpty()){
                    //将成员映射的filter换成空的，表示取值不变
                    int rowIndex = e.getChangeSet()[0].getRowIndex();
                    // An empty filter list is stored under the row's dimension number.
                    // updateEasyModelData then replaces that dimension's members with nothing, and
                    // member_id_set is reset to "[]" to match.
                    List<MemberFilter> memberFilters = new ArrayList<>(0);
                    String dimNumber = model.getValue("pagedim_dimnumber",rowIndex).toString();
                    model.setValue("member_id_set", "[]",rowIndex);
                    String cacheTableConfirmMap = pageCache.get("cache_table_confirm_map");
                    // The cached map is re-read and merged, so choices already made for other
                    // dimensions are kept.
                    Map<String, List<MemberFilter>> tableConfirmMap = StringUtils.isEmpty(cacheTableConfirmMap) ? new HashMap<>() : JSON.parseObject(cacheTableConfirmMap,new TypeReference<HashMap<String,List<MemberFilter>>>(){});
                    tableConfirmMap.put(dimNumber,memberFilters);
                    pageCache.put("cache_table_confirm_map",JSON.toJSONString(tableConfirmMap));
                }
            // The cleared-member case falls through to here so it also raises the change flag.
            case "tablename":
            case "tablenumber":
            case "ignoredimnull":
            case "superlongdata":
                //用于标记本页面值发生过改变
                this.getPageCache().put(FSACommonConstant.buildCacheKey("table_confirm_change"),"true");
                break;
            default:break;
        }
    }

    /**
     * Removes only the init flag so the next init rebuilds the page. The change flag, timestamp
     * and member map stay in the cache.
     */
    @Override
    public void clear(EasyModelMessage easyModelMessage) {
        this.getPageCache().remove(FSACommonConstant.buildCacheKey("table_confirm"));
    }

    /**
     * Going back saves the current form values into the model without validating them.
     */
    @Override
    public EasyModelMessage previousStep(EasyModel easyModel) {
        updateEasyModelData(easyModel);
        return easyModel;
    }

    /**
     * Saves form values, then validates the table name and number held by the model. These reflect
     * the form only if the change flag was set. Errors and any exception become a
     * TabStepFalseMessage; on success the write-back service rewrites data for the model.
     */
    @Override
    public EasyModelMessage nextStep(EasyModel easyModel) {
        try{
            updateEasyModelData(easyModel);
            String errorMessage = null;
            if((errorMessage = this.validate(easyModel.getTableNumber(),easyModel.getTableName())) != null){
                return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(errorMessage);
            }else{
                FSAWriteBackQueryInfoWorkService service = FSAWriteBackQueryInfoWorkService.getInstance();
                service.reWriteDataInfo(easyModel);
                return easyModel;
            }
        }catch (Exception e){
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(e.getMessage());
        }
    }

    /**
     * A null result means the selector closed without a choice, so nothing changes. Otherwise the
     * choice is shown in the member cell, its ids go to member_id_set, and the filters are stored
     * in the cache map under the action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();

        switch (e.getActionId()){
            // Currency and Process selectors return a single MemberModel, so exactly one filter
            // and one id are recorded.
            case "Currency":
            case "Process":
                Set<Long> memberIds = new HashSet<>();
                MemberModel memberModel = (MemberModel)returnData;
                List<MemberFilter> memberFilters = new ArrayList<>(1);
                MemberFilter memberFilter = new MemberFilter();
                memberFilter.setId(memberModel.getId());
                memberFilter.setName(memberModel.getName());
                memberFilter.setNumber(memberModel.getNumber());
                memberFilter.setLongNumber(memberModel.getLongNumber());
                memberIds.add(memberModel.getId());
                memberFilters.add(memberFilter);
                model.setValue("pagedim_member", memberModel.getName());
                model.setValue("member_id_set", JSON.toJSONString(memberIds));
                String cacheTableConfirmMap = pageCache.get("cache_table_confirm_map");
                // Merges into the existing map so earlier choices for other dimensions survive.
                Map<String, List<MemberFilter>> tableConfirmMap = StringUtils.isEmpty(cacheTableConfirmMap) ? new HashMap<>() : JSON.parseObject(cacheTableConfirmMap,new TypeReference<HashMap<String,List<MemberFilter>>>(){});
                tableConfirmMap.put(e.getActionId(),memberFilters);
                pageCache.put("cache_table_confirm_map",JSON.toJSONString(tableConfirmMap));
                break;
            // Every other action id is treated as a multi-member selection returning a set of
            // dimension member metadata.
            default:
                HashSet<OlapServerDimMemberMetaInfo> dimMemberSet = (HashSet)returnData;
                memberFilters = new ArrayList<>(dimMemberSet.size());
                memberIds = new HashSet<>();
                StringBuilder memberNameSb = new StringBuilder();
                for (OlapServerDimMemberMetaInfo dimMemberMetaInfo : dimMemberSet) {
                    memberFilter = new MemberFilter();
                    memberFilter.setId(dimMemberMetaInfo.getId());
                    memberFilter.setName(dimMemberMetaInfo.getName());
                    memberFilter.setNumber(dimMemberMetaInfo.getNumber());
                    memberFilter.setLongNumber(dimMemberMetaInfo.getLongNumber());
                    memberFilters.add(memberFilter);
                    memberNameSb.append(dimMemberMetaInfo.getName()).append(',');
                    memberIds.add(dimMemberMetaInfo.getId());
                }
                // Names are joined with ',' and the trailing comma is cut, so members A and B
                // display as "A,B".
                model.setValue("pagedim_member", memberNameSb.subSequence(0, memberNameSb.length() - 1));
                model.setValue("member_id_set", JSON.toJSONString(memberIds));
                cacheTableConfirmMap = this.getPageCache().get("cache_table_confirm_map");
                tableConfirmMap = StringUtils.isEmpty(cacheTableConfirmMap) ? new HashMap<>() : JSON.parseObject(cacheTableConfirmMap,new TypeReference<HashMap<String,List<MemberFilter>>>(){});
                tableConfirmMap.put(e.getActionId(),memberFilters);
                pageCache.put("cache_table_confirm_map",JSON.toJSONString(tableConfirmMap));
                break;
        }
    }

    /**
     * Copies form values into the model only when the change flag is set; otherwise the model
     * keeps what it had. setExitData(true) is set in the same case.
     */
    private void updateEasyModelData(EasyModel easyModel){

        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        if(!StringUtils.isEmpty(pageCache.get(FSACommonConstant.buildCacheKey("table_confirm_change")))){
            easyModel.setExitData(true);
            easyModel.setTimeFormatString(pageCache.get("cache_current_time"));
            easyModel.setTableName(model.getValue("tablename").toString());
            easyModel.setTableNumber(model.getValue("tablenumber").toString());
            // Both check values are cast to Boolean.
            easyModel.setIgnoreDimNull((Boolean)model.getValue("ignoredimnull"));
            easyModel.setSuperLongData((Boolean)model.getValue("superlongdata"));
            String cacheTableConfirmMap = pageCache.get("cache_table_confirm_map");
            if(StringUtils.isNotEmpty(cacheTableConfirmMap)){
                Map<String, List<MemberFilter>> tableConfirmMap = JSON.parseObject(cacheTableConfirmMap,new TypeReference<HashMap<String,List<MemberFilter>>>(){});
                // Map keys are callback action ids, matched here against dimension numbers.
                Set<String> tableConfirmSet = tableConfirmMap.keySet();
                List<DimFilter> dimFilters = easyModel.getDimFilters();
                for (DimFilter dimFilter : dimFilters){
                    if(dimFilter == null){
                        continue;
                    }
                    //映射成员只会影响预设维度和必选维度
                    if ((FSAFilterModeEnum.PRESET.getCodeString().equals(dimFilter.getFilterMode())
                        || FSAFilterModeEnum.REQUIRED.getCodeString().equals(dimFilter.getFilterMode()))
                        && tableConfirmSet.contains(dimFilter.getNumber())){
                        dimFilter.setMemberFilters(tableConfirmMap.get(dimFilter.getNumber()));
                    }
                }
                // The map is removed after being applied, so a later save cannot reapply stale
                // choices. The change flag is not cleared.
                pageCache.remove("cache_table_confirm_map");
            }
        }

    }

    /**
     * Opens the multi-member selector for the module and scheme ids stored on the form, passing
     * the template's allowed ids for this dimension and the row's current ids.
     */
    private void showDimMembers(String dimName, String dimNumber, Collection<Long> filterParamCollection, Set<Long> memberIdSet) {
        IDataModel model = this.getModel();
        Long moduleId = (Long) model.getValue("module_id");
        Long viewId = (Long) model.getValue("cslscheme_id");
        FSAMultipleMemberF7BasePlugin.openF7(this, dimName, moduleId, dimNumber, viewId, dimNumber, Boolean.TRUE, Boolean.TRUE, "id", filterParamCollection, memberIdSet);
    }

    /**
     * Works on the current page-dimension row. Allowed member ids come from the cached template's
     * page-dimension map, keyed by dimension number, when a template is cached.
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("pagedim_member".equals(key)){

            IDataModel model = this.getModel();
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("pagedim_entry");
            String dimName = (String)model.getValue("pagedim_dimname",entryCurrentRowIndex);
            String dimNumber = (String)model.getValue("pagedim_dimnumber",entryCurrentRowIndex);
            List<Long> filterParamCollection = null;
            String templateCache;
            if(StringUtils.isNotEmpty(templateCache = this.getPageCache().get("templateCache"))){
                Map<String, List<Long>> pageDim = FSAJSONUtils.cast(templateCache, Template.class).getPageDim();
                if(pageDim != null){
                    filterParamCollection = pageDim.get(dimNumber);
                }
            }
            //处理此维度成员选择, 币种与过程维度单独处理
            if("Currency".equals(dimNumber) || "Process".equals(dimNumber)){
                showDimMember(dimNumber, dimNumber, filterParamCollection);
            }else{
                // member_id_set always holds a JSON array, written during construction, callbacks
                // or clearing, so it parses into the current id set.
                HashSet<Long> memberIdSet = JSON.parseObject(model.getValue("member_id_set").toString(),new TypeReference<HashSet<Long>>(){});
                if("Entity".equalsIgnoreCase(dimNumber)){
                    //实体的值为0时相当于未选
                    if(filterParamCollection != null && filterParamCollection.size() == 1){
                        Object entityId = filterParamCollection.get(0);
                        if("0".equals(entityId.toString())){
                            filterParamCollection = null;
                        }
                    }
                }
                showDimMembers(dimName, dimNumber, filterParamCollection, memberIdSet);
            }
        }
    }

    /**
     * Returns null when every check passes; otherwise returns all messages joined by '、'. Each
     * message is prefixed with '、' and the first character is cut at the end, so two errors give
     * "e1、e2".
     */
    private String validate(String tableNumber,String tableName){

        StringBuilder errorString = new StringBuilder();
        IDataModel model = this.getModel();
        if(StringUtils.isEmpty(tableName)){
            errorString.append('、').append(ResManager.loadKDString("数据表名称不可为空，请手动修改", "FSAEasyModeTableConfirmFormPlugin_0", "data-fsa-formplugin", new Object[0]));
        }else if(tableName.length() > 19){
            errorString.append('、').append(ResManager.loadKDString("生成的表名称长度超过19个字符，请手动修改", "FSANumberNameConfigFormPlugin_5", "data-fsa-formplugin", new Object[0]));
        }

        if(StringUtils.isEmpty(tableNumber)){
            errorString.append('、').append(ResManager.loadKDString("数据表编码不可为空，请手动修改", "FSAEasyModeTableConfirmFormPlugin_1", "data-fsa-formplugin", new Object[0]));
        }else if(!tableNumber.matches("[0-9a-z_]*") || tableNumber.length() > 19){
            errorString.append('、').append(ResManager.loadKDString("数据表编码只能包含小写字母、数字和下划线，且字符数小于19。请重新输入", "FSAEasyModeTableConfirmFormPlugin_3", "data-fsa-formplugin", new Object[0]));
        }

        // The duplicate-number lookup runs even when the number was empty or invalid, so several
        // messages can be reported together.
        if(MetadataDao.checkNumber(FSACommonConstant.buildEntityName(tableNumber))){
            errorString.append('、').append(ResManager.loadKDString("已存在数据表编码相同的数据表，请重新输入", "FSAEasyModeTableConfirmFormPlugin_4", "data-fsa-formplugin", new Object[0]));
        }

        int entryRowCount = model.getEntryRowCount("pagedim_entry");
        // Of all page dimensions, only Currency and Process rows must have a member; an empty cell
        // adds one message per row naming the dimension.
        for (int i = 0;i < entryRowCount;++i){
            Object dimNumber = model.getValue("pagedim_dimnumber",i);
            String dimMember = (String)model.getValue("pagedim_member",i);
            //仅币种与过程维度增加校验
            if(("Currency".equals(dimNumber) || "Process".equals(dimNumber)) && StringUtils.isEmpty(dimMember)){
                errorString.append('、').append(String.format(ResManager.loadKDString("维度名称：%s 为必录项, 取值不可为空。", "FSAEasyModeTableConfirmFormPlugin_5", "data-fsa-formplugin", new Object[]{}), model.getValue("pagedim_dimname",i)));
            }
        }

        return errorString.length() == 0 ? null : errorString.substring(1);
    }

    /**
     * Looks up the dimension among all metadata of the form's module and returns silently if the
     * module has none or lacks this dimension. dimNumber is also passed as the callback flag, and
     * closedCallBack branches on the action ids "Currency" and "Process".
     */
    private void showDimMember(String dimNumber,String closedCallBackFlag, Collection<Long> filterParamCollection) {

        IDataModel model = this.getModel();
        Long moduleId = (Long) model.getValue("module_id");
        Long viewId = (Long) model.getValue("cslscheme_id");
        Map<String, OlapServerDimemsionMetaInfo> dimMetaMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
        if (dimMetaMap.isEmpty()) {
            return;
        } else {
            OlapServerDimemsionMetaInfo metaInfo = dimMetaMap.get(dimNumber);
            if (metaInfo == null) {
                return;
            } else {
                String dimName = metaInfo.getName();
                FSAMemberSelectF7Plugin.openF7(this, dimName, moduleId, viewId, metaInfo.getId(), dimNumber, metaInfo.getDimEntityName(), closedCallBackFlag, filterParamCollection);
            }
        }
    }

    /**
     * Columns are built on the client: an InvokeControlMethod action asks the grid control to run
     * createGridColumns, with the column list wrapped in a one-element argument array.
     */
    private void createGrid(Collection<String> headersList, String gridKey) {
        Map<String, Object> meta = new HashMap(3);
        meta.put("key", gridKey);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap(3);
        args.put("columns", this.createColumns(headersList));
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * Produces one column per header in the collection's iteration order; the loop's update clause
     * adds each column after it is built.
     */
    public List<Map<String, Object>> createColumns(Collection<String> headersList) {
        List<Map<String, Object>> cols = new ArrayList(headersList.size() + 2);

        Map col;
        for(Iterator headerIterator = headersList.iterator(); headerIterator.hasNext(); cols.add(col)) {
            String header = (String)headerIterator.next();
            col = this.createColumn(header);
        }

        return cols;
    }

    /**
     * The header text also serves as the data index, so header "A_X" is bound to field "A_X".
     */
    public Map<String, Object> createColumn(String key) {
        Map<String, Object> map = new HashMap(3);
        map.put("header", new LocaleString(key));
        map.put("visible", Boolean.TRUE);
        map.put("dataIndex", key);
        return map;
    }

    /**
     * Builds a non-shadowed row panel at full width holding one 25%-wide detail panel per
     * fixed-condition text. The panel's collapse settings here are later overridden by the caller.
     */
    private FlexPanelAp createCardPanel(List<String> disPlayNameList) {

        FlexPanelAp resultPanel = new FlexPanelAp();
        resultPanel.setKey("hidedim_panel");
        resultPanel.setId("hidedim_panel");
        resultPanel.setDirection("row");
        resultPanel.setWidth(new LocaleString("100%"));
        resultPanel.setShadow(false);
        resultPanel.setCollapsible(true);
        resultPanel.setDefaultcollapse(true);
        resultPanel.setBackColor("white");
        resultPanel.setName(new LocaleString(""));
        resultPanel.setJustifyContent("default");
        resultPanel.setAlignItems("default");
        resultPanel.setAlignContent("default");

        FlexPanelAp details;
        for(String disPlayName : disPlayNameList){

            details = new FlexPanelAp();
            details.setKey("dimension_detail");
            details.setBackColor("white");
            Style style = new Style();
            Padding padding = new Padding();
            padding.setTop("12px");
            padding.setRight("18px");
            style.setPadding(padding);
            details.setStyle(style);
            details.setAutoTextWrap(true);
            details.setDirection("row");
            details.setJustifyContent("flex-start");
            details.setAlignItems("center");
            details.setGrow(0);
            details.setWidth(new LocaleString("25%"));

            // split removes the colon, so the first part gets it back. "Entity : E1" becomes the
            // labels "Entity :" and " E1"; a member name containing ':' would produce extra
            // labels.
            String[] splitString = disPlayName.split(":");
            for(int i = 0;i < splitString.length; i++){
                String displayNameSplit = splitString[i];
                if(i == 0){
                    displayNameSplit = displayNameSplit + ":";
                }
                LabelAp fontTitle = new LabelAp();
                fontTitle.setName(new LocaleString(displayNameSplit));
                fontTitle.setKey("_font");
                fontTitle.setFontSize(12);
                fontTitle.setWidth(new LocaleString("100%"));
                fontTitle.setForeColor("#000000");
                details.getItems().add(fontTitle);
            }

            resultPanel.getItems().add(details);
        }

        return resultPanel;
    }
}
