/*
 * Drives one step of the easy-mode wizard, where the user picks a report currency member, a
 * process member and member filters for other dimensions. The collected choices are packed into
 * the wizard model's dimension filter list. On init, the form is rebuilt either from filters
 * already saved on the model or, when there are none, from the selected template's viewpoint and
 * page dimensions. The page cache carries the module id, view id, scenario member id, the template
 * as JSON and a change flag. The flag is set by edits, read by previousStep and nextStep, and
 * removed by clear. Member pickers open as F7 dialogs whose action id is a field or entry key, so
 * closedCallBack knows which fields to fill when a dialog returns.
 */
package kd.data.fsa.formplugin;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.olap.Template;
import kd.data.fsa.olap.TmplDimPosition;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSAJSONUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 快速配置向导-维度配置面板
 *
 */
public class FSAEasyModeDimConfigFormPlugin extends AbstractFormPlugin implements FSAEasyModelBusFormPlugin.TabStep, RowClickEventListener {

    /**
     * Acts only when the message is an EasyModel; any other message type leaves the form
     * untouched.
     */
    @Override
    public void init(FSAEasyModelBusFormPlugin.EasyModelMessage object) {
        if (object instanceof FSAEasyModelBusFormPlugin.EasyModel) {
            FSAEasyModelBusFormPlugin.EasyModel easyModel = (FSAEasyModelBusFormPlugin.EasyModel) object;
            initDimensionEntry(easyModel);
        }
    }

    @Override
    public void clear(FSAEasyModelBusFormPlugin.EasyModelMessage easyModelMessage) {
        // Dropping the change flag and nulling the model's filters means the next init finds no
        // saved filters and rebuilds the panel from the template instead.
        this.getPageCache().remove("modeDimConfigChange");
        if (easyModelMessage instanceof FSAEasyModelBusFormPlugin.EasyModel) {
            FSAEasyModelBusFormPlugin.EasyModel easyModel = (FSAEasyModelBusFormPlugin.EasyModel) easyModelMessage;
            easyModel.setDimFilters(null);
        }
    }

    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage previousStep(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        //设置清除标志
        String modeDimConfigChange = this.getPageCache().get("modeDimConfigChange");
        // Boolean.parseBoolean returns false for null, so an absent flag counts as no change; the
        // filters are still saved below, so coming back to this step restores what the user had
        // entered.
        if (Boolean.parseBoolean(modeDimConfigChange)) {
            easyModel.setExitData(true);
        }

        easyModel.setDimFilters(getDimFilters(easyModel));
        return easyModel;
    }

    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage nextStep(FSAEasyModelBusFormPlugin.EasyModel easyModel) {

        // Checks run in a fixed order: the two required numbers first, then required dimensions.
        // Filters are saved and the clear mark is set only after both checks pass, so a failed
        // step leaves the model as it was.
        IDataModel model = this.getModel();
        String currencyNumber = (String) model.getValue("currency_number");
        String processNumber = (String) model.getValue("process_number");

        // Only the number fields are tested; they are filled together with the names, by
        // closedCallBack, by init, or by removeCurrency and removeProcess when cleared.
        if (StringUtils.isEmpty(currencyNumber) || StringUtils.isEmpty(processNumber)) {
            // “报告币币别”和“包括的数据范围”是必填项
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(ResManager.loadKDString("“报告币币别”和“包括的数据范围”是必填项", "FSAEasyModeFormPlugin_10", "data-fsa-formplugin", new Object[0]));
        }

        String errorString = this.validateDimensionMember();
        // A null result means every required dimension has at least one member row; otherwise the
        // result is the list of dimension names joined with the Chinese enumeration comma.
        if (null != errorString) {
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(String.format(ResManager.loadKDString("%s 为每次必填项，请新增维度成员过滤条件。", "FSAEasyModeFormPlugin_11", "data-fsa-formplugin", new Object[0]), errorString));
        }

        easyModel.setDimFilters(getDimFilters(easyModel));

        //设置清除标志
        String modeDimConfigChange = this.getPageCache().get("modeDimConfigChange");
        if (Boolean.parseBoolean(modeDimConfigChange)) {
            easyModel.setClear(true);
        }
        return easyModel;
    }

    /**
     * 检验维度的成员必填性
     */
    private String validateDimensionMember() {
        // Walks every dimension row and collects the name of each REQUIRED row that has no member
        // rows. Each name is prefixed with the separator, and substring(1) drops the leading one.
        // Example: rows A (required, 0 members), B (preset), C (required, 0 members) build the
        // string of A and C each prefixed by the separator, and the returned text reads A,
        // separator, C. As a side effect, the current dimension row is left at the last required
        // row checked.
        IDataModel model = this.getModel();
        StringBuilder errorStringBuilder = new StringBuilder();
        for (int i = 0; i < model.getEntryRowCount("dimension_entry"); i++) {
            if (FSAFilterModeEnum.REQUIRED.getCodeString().equals(model.getValue("filtermode", i))) {
                // 每次必须维度做处理

                DynamicObject entryRowEntity = model.getEntryRowEntity("dimension_entry", i);
                // Making row i current is what makes the member entry count below refer to this
                // dimension's own member rows.
                model.setEntryCurrentRowIndex("dimension_entry", i);
                int memberEntryCount = model.getEntryRowCount("member_filter_entry");
                if (memberEntryCount == 0) {
                    errorStringBuilder.append('、').append(entryRowEntity.getString("dimname"));
                }
            }
        }
        return errorStringBuilder.length() == 0 ? null : errorStringBuilder.substring(1);
    }

    @Override
    public void registerListener(EventObject e) {
        // Three kinds of events are wired: toolbar item clicks, clicks on the currency and process
        // name fields, and row clicks on the dimension grid, which drive the add/del enabling in
        // entryRowClick.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("currency_name", "process_name");
        EntryGrid entryGrid = getControl("dimension_entry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String itemKey = evt.getItemKey();
        // Only the add item is handled here; row deletion is noticed through beforeDoOperation
        // instead.
        if ("add".equals(itemKey)) {
            EntryGrid entryGrid = getControl("dimension_entry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                view.showTipNotification(ResManager.loadKDString("请先选择维度", "FSASyncParamFormPlugin_6", "data-fsa-formplugin", new Object[0]));
                return;
            }
            // When several rows are selected, only the first selected row decides which
            // dimension's members are offered.
            int selectRowIndex = selectRows[0];
            String dimName = (String) model.getValue("dimname", selectRowIndex);
            String dimNumber = (String) model.getValue("dimnumber", selectRowIndex);
            this.showDimMembers(dimName, dimNumber);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The clicked field key is passed on as the dialog's callback id, so closedCallBack can
        // write the chosen member back into the matching set of fields.
        switch (key) {
            case "currency_name":
                showDimMember("Currency", "currency_name");
                break;
            case "process_name":
                showDimMember("Process", "process_name");
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Reads the current row rather than the event's row, relying on the grid having made the
        // clicked row current.
        int rowIndex = model.getEntryCurrentRowIndex("dimension_entry");
        String dimNumber = (String) model.getValue("dimnumber", rowIndex);
        // 已指定场景成员时，场景维度禁用新增和删除按钮
        String scenarioId = this.getPageCache().get("scenarioMemberId");
        // The buttons are disabled only when both hold: a scenario member id is cached and this
        // row is the Scenario dimension; for every other row, or with no scenario id, they stay
        // enabled.
        view.setEnable(!StringUtils.isNotEmpty(scenarioId) || !"Scenario".equals(dimNumber), "add", "del");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, so the handler assumes one value changes
        // per event.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "currency_name":
                // Emptying the name text also wipes the hidden id, number and long-number fields,
                // so nextStep sees the currency as missing rather than keeping a stale id.
                if (StringUtils.isEmpty((String) newValue)) {
                    this.removeCurrency(model);
                }
                this.setChangeFlag();
                break;
            case "process_name":
                if (StringUtils.isEmpty((String) newValue)) {
                    this.removeProcess(model);
                }
                this.setChangeFlag();
                break;
            case "filtermode":
                // A filter-mode change alters what getDimFilters emits, so it counts as a change
                // to the configuration.
                this.setChangeFlag();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Deleting entry rows changes the collected filters, so the same change flag is set as for
        // other edits.
        if ("deleteentry".equals(operateKey)) {
            this.setChangeFlag();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A null return means the dialog was closed without choosing, so the form is left
        // unchanged.
        if (returnData == null) {
            return;
        }

        IDataModel model = this.getModel();
        switch (e.getActionId()) {
            case "currency_name": {
                // The single-select dialog returns one member model, and all four currency fields
                // are set from it so the name and its id, number and long number stay consistent.
                FSAMemberSelectF7Plugin.MemberModel memberModel = (FSAMemberSelectF7Plugin.MemberModel) returnData;
                model.setValue("currency_name", memberModel.getName());
                model.setValue("currency_number", memberModel.getNumber());
                model.setValue("currencyid", memberModel.getId());
                model.setValue("currency_longnumber", memberModel.getLongNumber());
            }
            break;
            case "process_name": {
                FSAMemberSelectF7Plugin.MemberModel memberModel = (FSAMemberSelectF7Plugin.MemberModel) returnData;
                model.setValue("process_name", memberModel.getName());
                model.setValue("process_number", memberModel.getNumber());
                model.setValue("processid", memberModel.getId());
                model.setValue("process_longnumber", memberModel.getLongNumber());
            }
            break;
            case "member_filter_entry": {
                // Merges the picked members into the member rows of the current dimension. It only
                // adds rows; a member deselected in the dialog is not removed. Example: existing
                // ids {5, 7} and returned {7, 9} add one row for 9, and 5 stays.
                HashSet<OlapServerDimMemberMetaInfo> dimMemberSet = (HashSet<OlapServerDimMemberMetaInfo>) returnData;

                // The count is taken once before the loop, so each picked member is compared only
                // against rows that existed before this callback, not against rows added in this
                // pass.
                int filterEntryCount = model.getEntryRowCount("member_filter_entry");
                for (OlapServerDimMemberMetaInfo memberMetaInfo : dimMemberSet) {
                    boolean memberExists = false;
                    Long memberId = memberMetaInfo.getId();
                    for (int i = 0; i < filterEntryCount; i++) {
                        Long memberIdOfRow = (Long) model.getValue("memberid", i);
                        if (memberId.longValue() == memberIdOfRow.longValue()){
                            memberExists = true;
                            break;
                        }
                    }
                    if (!memberExists) {
                        int rowIndex = model.createNewEntryRow("member_filter_entry");
                        model.setValue("membername", memberMetaInfo.getName(), rowIndex);
                        model.setValue("membernumber", memberMetaInfo.getNumber(), rowIndex);
                        model.setValue("memberid", memberId, rowIndex);
                        model.setValue("memberlongnumber", memberMetaInfo.getLongNumber(), rowIndex);
                    }

                }
                // The flag is set even when every picked member already existed and no row was
                // added.
                this.setChangeFlag();
            }
            break;
            default:

                break;
        }
    }

    private void setChangeFlag() {
        // Stored as the string true so the readers can test it with Boolean.parseBoolean.
        this.getPageCache().put("modeDimConfigChange", "true");
    }


    /**
     * 维度成员单选框打开
     *
     * @param dimNumber          维度编码
     * @param closedCallBackFlag 回调标识
     */
    private void showDimMember(String dimNumber, String closedCallBackFlag) {
        //维度单选成员，根据模型和体系获取维度成员
        IPageCache pageCache = getPageCache();
        // Both ids come from the page cache written by initDimensionEntry, so init must have run
        // before any picker opens.
        Long moduleId = IDataValueUtil.getLong(pageCache.get("moduleId"));
        Long viewId = IDataValueUtil.getLong(pageCache.get("viewId"));

        Map<String, OlapServerDimemsionMetaInfo> dimMetaMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
        // If the module has no dimension metadata, or none for this dimension number, the method
        // returns without opening any dialog or telling the user.
        if (dimMetaMap.isEmpty()) {
            return;
        }
        OlapServerDimemsionMetaInfo metaInfo = dimMetaMap.get(dimNumber);
        if (metaInfo == null) {
            return;
        }
        String dimName = metaInfo.getName();
        // Left null, no restriction is passed to the dialog; a non-null list narrows the choice to
        // those member ids.
        List<Long> filterMemberIds = null;
        // 从模板中过滤维度成员
        Template template = FSAJSONUtils.cast(pageCache.get("templateCache"), Template.class);
        // The first non-null source wins, in this order: the page dimension's id list, then the
        // viewpoint's single member, then the first sheet's row dimension, then its column
        // dimension. Example: a template with Currency absent from the page dimension but at
        // viewpoint id 42 yields the list [42].
        if (template != null) {
            // 页
            Map<String, List<Long>> pageDim = template.getPageDim();
            if (pageDim != null && pageDim.get(dimNumber) != null) {
                filterMemberIds = pageDim.get(dimNumber);
            }
            // 视图点
            if (filterMemberIds == null) {
                Map<String, Long> viewpoint = template.getViewpoint();
                if (viewpoint != null && viewpoint.get(dimNumber) != null) {
                    filterMemberIds = Collections.singletonList(viewpoint.get(dimNumber));
                }
            }
            if (filterMemberIds == null) {
                // 第一个sheet页
                List<TmplDimPosition> tdpList = template.getTmplDimPositions();
                if (tdpList != null && !tdpList.isEmpty()) {
                    TmplDimPosition position = tdpList.get(0);
                    // 行
                    Map<String, List<Long>> rowDim = position.getRowDim();
                    if (rowDim != null && rowDim.get(dimNumber) != null) {
                        filterMemberIds = rowDim.get(dimNumber);
                    }
                    // 列
                    if (filterMemberIds == null) {
                        Map<String, List<Long>> colDim = position.getColDim();
                        if (colDim != null && colDim.get(dimNumber) != null) {
                            filterMemberIds = colDim.get(dimNumber);
                        }
                    }
                }
            }
        }
        // The callback flag is the field key, so the chosen member comes back to closedCallBack
        // under the currency_name or process_name branch.
        FSAMemberSelectF7Plugin.openF7(this, dimName, moduleId, viewId, dimNumber, closedCallBackFlag, filterMemberIds);
    }

    /**
     * 打开维度成员多选框，按模板页维度过滤可选成员
     *
     * @param dimName   维度名称
     * @param dimNumber 维度编码
     */
    private void showDimMembers(String dimName, String dimNumber) {
        IPageCache pageCache = getPageCache();
        // Unlike showDimMember, only the template's page dimension narrows the choices here;
        // viewpoint, row and column positions are not consulted.
        Long moduleId = IDataValueUtil.getLong(pageCache.get("moduleId"));
        Long viewId = IDataValueUtil.getLong(pageCache.get("viewId"));
        String columnFilter = null;
        Collection<Long> filterColumnParam = null;
        Set<Long> initIds = null;
        Template template = FSAJSONUtils.cast(pageCache.get("templateCache"), Template.class);
        if (template != null) {
            Map<String, List<Long>> pageDim = template.getPageDim();
            // 过滤页
            if (pageDim != null && !pageDim.isEmpty()) {
                List<Long> dimMembersIdList = pageDim.get(dimNumber);
                if (dimMembersIdList != null && !dimMembersIdList.isEmpty()) {
                    Object obj = dimMembersIdList.get(0);
                    // The id filter applies unless the dimension is Entity and its first page id
                    // prints as "0"; in that one case no filter is set and all members are
                    // offered.
                    if (!"Entity".equals(dimNumber) || !"0".equals(obj.toString())) {
                        // The filter pairs the column name "id" with the page dimension's member
                        // ids.
                        columnFilter = "id";
                        filterColumnParam = dimMembersIdList;
                    }
                }
            }
        }

        // 已选的维度成员作为初始选中项
        IDataModel model = this.getModel();
        // Existing member rows of the current dimension row are passed as initial selections, so
        // the dialog opens with them already checked.
        int memberFilterRow = model.getEntryRowCount("member_filter_entry");
        if (memberFilterRow > 0) {
            initIds = new HashSet<>(memberFilterRow);
            for (int i = 0; i < memberFilterRow; i++) {
                Long id = (Long) model.getValue("memberid", i);
                initIds.add(id);
            }
        }

        // The callback id member_filter_entry routes the returned member set to the merging branch
        // in closedCallBack.
        FSAMultipleMemberF7BasePlugin.openF7(this, dimName, moduleId, dimNumber, viewId, "member_filter_entry", true, true,
                columnFilter, filterColumnParam, initIds);
    }

    /**
     * 初始化维度配置信息
     *
     * @param easyModel 缓存相关的维度信息
     */
    private void initDimensionEntry(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache pageCache = getPageCache();
        // The module id and view id are unboxed through toString, so both must be non-null on the
        // model; the scenario id may be null and is cached as null in that case.
        Long moduleId = easyModel.getModuleId();
        Long viewId = easyModel.getCslScheme();
        Long scenarioId = easyModel.getScenarioMemberId();
        pageCache.put("moduleId", moduleId.toString());
        pageCache.put("viewId", viewId.toString());
        pageCache.put("scenarioMemberId", scenarioId != null ? scenarioId.toString() : null);
        // 得到模板中维度的信息，主要是页和视图点的维度成员信息
        Template template = FSABcmDataProvider.loadDimMemberFromTemplate(easyModel.getTemplateId());
        // The template is stored as JSON so that the picker methods can rebuild it from the cache
        // without loading it again.
        pageCache.put("templateCache", FSAJSONUtils.toJsonString(template));

        // 清理币别+清理流程
        this.removeCurrency(model);
        this.removeProcess(model);

        model.deleteEntryData("dimension_entry");
        model.deleteEntryData("member_filter_entry");

        // With saved filters, the panel is restored from them. Currency and Process take only
        // their first member. Other dimensions are restored only in PRESET or REQUIRED mode, so
        // the row, column and fixed-condition entries written by getDimFilters are skipped,
        // because that method derives them from the template each time.
        List<FSAEasyModelBusFormPlugin.DimFilter> dimFilterList = easyModel.getDimFilters();
        if (dimFilterList != null && !dimFilterList.isEmpty()) {
            Map<String, Integer> dimTypeIndex = template.getDimTypeIndex();
            for (FSAEasyModelBusFormPlugin.DimFilter dimension : dimFilterList) {
                List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilterList = dimension.getMemberFilters();
                String dimensionNumber = dimension.getNumber();
                String filterMode = dimension.getFilterMode();
                if ("Currency".equals(dimensionNumber)) {
                    if (memberFilterList != null && !memberFilterList.isEmpty()) {
                        FSAEasyModelBusFormPlugin.MemberFilter currencyMember = memberFilterList.get(0);
                        model.setValue("currency_name", currencyMember.getName());
                        model.setValue("currency_number", currencyMember.getNumber());
                        model.setValue("currencyid", currencyMember.getId());
                        model.setValue("currency_longnumber", currencyMember.getLongNumber());
                        // 从模板定义的里面可以，设置不可编辑
                        if (dimTypeIndex != null && 1 == dimTypeIndex.get(dimensionNumber)) {
                            view.setEnable(false, new String[]{"currency_name"});
                        }
                    }
                } else if ("Process".equals(dimensionNumber)) {
                    if (memberFilterList != null && !memberFilterList.isEmpty()) {
                        FSAEasyModelBusFormPlugin.MemberFilter processMember = memberFilterList.get(0);
                        model.setValue("processid", processMember.getId());
                        model.setValue("process_name", processMember.getName());
                        model.setValue("process_number", processMember.getNumber());
                        model.setValue("process_longnumber", processMember.getLongNumber());
                        // 从模板定义的里面可以，设置不可编辑
                        if (dimTypeIndex != null && 1 == dimTypeIndex.get(dimensionNumber)) {
                            view.setEnable(false, new String[]{"process_name"});
                        }
                    }
                } else if (FSAFilterModeEnum.PRESET.getCodeString().equals(filterMode) ||
                        FSAFilterModeEnum.REQUIRED.getCodeString().equals(filterMode)) {
                    // 预设 和  每次必选 的其它维度
                    int dimensionEntryIndex = model.createNewEntryRow("dimension_entry");
                    model.setValue("dimname", dimension.getName(), dimensionEntryIndex);
                    model.setValue("dimnumber", dimension.getNumber(), dimensionEntryIndex);
                    model.setValue("filtermode", filterMode, dimensionEntryIndex);
                    if (memberFilterList != null && !memberFilterList.isEmpty()) {
                        // The new row is made current before member rows are created, so
                        // createNewMemberEntryRow attaches them under this dimension.
                        model.setEntryCurrentRowIndex("dimension_entry", dimensionEntryIndex);
                        for (FSAEasyModelBusFormPlugin.MemberFilter member : memberFilterList) {
                            this.createNewMemberEntryRow(member.getName(), member.getNumber(), member.getId(),
                                    member.getLongNumber(), model);
                        }
                    }
                }
            }
        } else {

            // 设置币别 流程（维度成员只有一个的情况下的维度）
            this.initViewPointDimension(model, view, template, moduleId, viewId);

            Map<String, OlapServerDimemsionMetaInfo> dimMetaMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
            if (!dimMetaMap.isEmpty()) {
                // 初始化页的维度过滤成员 （初始化所有的维度数据）
                Map<String, List<Long>> pageDim = template.getPageDim();
                if (pageDim != null && !pageDim.isEmpty()) {

                    // Every page dimension except Currency and Process becomes a REQUIRED row with
                    // no members, so nextStep rejects the step until the user adds members. The
                    // exception is Scenario when a scenario member id was given: its members are
                    // filled from the page ids, and entryRowClick then disables add and delete for
                    // that row.
                    for (Map.Entry<String, List<Long>> en : pageDim.entrySet()) {
                        String dimNumber = en.getKey();
                        // 如果是币别维度、流程维度，不处理
                        if ("Currency".equals(dimNumber) || "Process".equals(dimNumber)) {
                            continue;
                        }
                        // 生成维度
                        int dimensionEntryIndex = model.createNewEntryRow("dimension_entry");
                        model.setValue("dimname", dimMetaMap.get(dimNumber).getName(), dimensionEntryIndex);
                        model.setValue("dimnumber", dimNumber, dimensionEntryIndex);
                        // 设置 每次必填 标识
                        model.setValue("filtermode", FSAFilterModeEnum.REQUIRED.getCodeString(), dimensionEntryIndex);
                        // 已指定场景成员时，从模板中得到场景维度的成员信息
                        if (scenarioId != null && "Scenario".equals(dimNumber)) {
                            model.setEntryCurrentRowIndex("dimension_entry", dimensionEntryIndex);
                            Map<String, OlapServerDimMemberMetaInfo> infoMap = FSABcmDataProvider.loadDimensionMembers(moduleId,
                                    viewId, dimNumber, "id", en.getValue(), true);
                            // Skipping here leaves the Scenario row already created, only without
                            // members, so it will still count as required.
                            if (infoMap.isEmpty()) {
                                continue;
                            }
                            // 自动添加场景维度的成员
                            for (Map.Entry<String, OlapServerDimMemberMetaInfo> dimMetaEn : infoMap.entrySet()) {
                                OlapServerDimMemberMetaInfo member = dimMetaEn.getValue();
                                if (member == null) {
                                    continue;
                                }
                                this.createNewMemberEntryRow(member.getName(), member.getNumber(),
                                        member.getId(), member.getLongNumber(), model);
                            }
                        }

                    }
                }
            }
        }
        // The three views are refreshed after all model writes so that the rebuilt rows and fields
        // are shown together.
        view.updateView("currency_data_range");
        view.updateView("dimension_entry");
        view.updateView("member_filter_entry");
    }

    /**
     * 得到维度成员过滤关系
     */
    private List<FSAEasyModelBusFormPlugin.DimFilter> getDimFilters(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        // Builds the full filter list in a fixed order: Currency (PRESET), Process (PRESET), each
        // dimension row with its member rows, the first sheet's row dimensions, its column
        // dimensions, then the viewpoint dimensions as FIXED_CONDITION. It returns null when the
        // module has no dimension metadata, which is the same value clear writes to the model.
        Long moduleId = easyModel.getModuleId();
        Long viewId = easyModel.getCslScheme();
        Map<String, OlapServerDimemsionMetaInfo> dimMetaMap = FSABcmDataProvider.loadModuleAllDimensionMetas(moduleId);
        if (dimMetaMap.isEmpty()) {
            return null;
        }

        // The template is loaded from the provider again, not taken from the page cache.
        Template template = FSABcmDataProvider.loadDimMemberFromTemplate(easyModel.getTemplateId());
        Map<String, Integer> dimTypeIndex = template.getDimTypeIndex();
        IDataModel model = this.getModel();

        List<FSAEasyModelBusFormPlugin.DimFilter> dimFilters = new LinkedList<>();

        //设置币别 必然有值
        if (dimTypeIndex != null && 1 != dimTypeIndex.get("Currency")) {
            OlapServerDimemsionMetaInfo currencyInfo = dimMetaMap.get("Currency");
            if (currencyInfo != null) {
                // The member is built from the form fields as they stand; nextStep checks the
                // number first, but previousStep does not, so on the way back these values may be
                // null.
                FSAEasyModelBusFormPlugin.MemberFilter currencyMemberFilter = getMember((Long) model.getValue("currencyid"),
                        (String) model.getValue("currency_name"), (String) model.getValue("currency_number"),
                        (String) model.getValue("currency_longnumber"));
                // The single currency member is wrapped as a one-element list with the preset mode.
                dimFilters.add(getDimension(currencyInfo.getName(), "Currency", FSAFilterModeEnum.PRESET.getCodeString(), Collections.singletonList(currencyMemberFilter)));
            }
        }
        // 设置流程：只要有流程维度，必然有值
        if (dimTypeIndex != null && 1 != dimTypeIndex.get("Process")) {
            OlapServerDimemsionMetaInfo processInfo = dimMetaMap.get("Process");
            if (processInfo != null) {
                FSAEasyModelBusFormPlugin.MemberFilter processMemberFilter = getMember((Long) model.getValue("processid"),
                        (String) model.getValue("process_name"), (String) model.getValue("process_number"),
                        (String) model.getValue("process_longnumber"));
                dimFilters.add(getDimension(processInfo.getName(), "Process", FSAFilterModeEnum.PRESET.getCodeString(), Collections.singletonList(processMemberFilter)));
            }
        }

        // 维度成员:进行处理每一次必填项+每次默认
        int dimensionEntryCount = model.getEntryRowCount("dimension_entry");
        for (int i = 0; i < dimensionEntryCount; i++) {
            // Making row i current scopes the member entry reads below to this dimension's own
            // member rows.
            model.setEntryCurrentRowIndex("dimension_entry", i);
            String dimensionName = (String) model.getValue("dimname", i);
            String dimensionNumber = (String) model.getValue("dimnumber", i);
            String dimFilterMode = (String) model.getValue("filtermode", i);
            List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilters = new LinkedList<>();
            int memberEntryCount = model.getEntryRowCount("member_filter_entry");
            for (int j = 0; j < memberEntryCount; j++) {
                FSAEasyModelBusFormPlugin.MemberFilter memberFilter = getMember((Long) model.getValue("memberid", j),
                        (String) model.getValue("membername", j), (String) model.getValue("membernumber", j)
                        , (String) model.getValue("memberlongnumber", j));
                memberFilters.add(memberFilter);
            }
            dimFilters.add(getDimension(dimensionName, dimensionNumber, dimFilterMode, memberFilters));
        }

        // 解析维度数据
        List<TmplDimPosition> tdpList = template.getTmplDimPositions();
        if (tdpList != null && !tdpList.isEmpty()) {
            // 从第一个sheet页进行处理
            TmplDimPosition position = tdpList.get(0);
            // 行
            Map<String, List<Long>> rowDim = position.getRowDim();
            if (rowDim != null && !rowDim.isEmpty()) {
                for (Map.Entry<String, List<Long>> en : rowDim.entrySet()) {
                    String dimensionNumber = en.getKey();
                    String dimensionName = dimMetaMap.get(dimensionNumber).getName();
                    // Each row dimension's id list is resolved to full member records through
                    // getDimensionFromMeta and tagged ROW_DIMENSION.
                    dimFilters.add(getDimensionFromMeta(moduleId, viewId, dimensionName, dimensionNumber, en.getValue(), FSAFilterModeEnum.ROW_DIMENSION.getCodeString()));
                }
            }
            // 列
            Map<String, List<Long>> colDim = position.getColDim();
            if (colDim != null && !colDim.isEmpty()) {
                for (Map.Entry<String, List<Long>> en : colDim.entrySet()) {
                    String dimensionNumber = en.getKey();
                    String dimensionName = dimMetaMap.get(dimensionNumber).getName();
                    dimFilters.add(getDimensionFromMeta(moduleId, viewId, dimensionName, dimensionNumber, en.getValue(), FSAFilterModeEnum.COLUMN_DIMENSION.getCodeString()));
                }
            }
        }

        // 视图点的维度成员
        Map<String, Long> viewpoint = template.getViewpoint();
        if (viewpoint != null && !viewpoint.isEmpty()) {
            for (Map.Entry<String, Long> en : viewpoint.entrySet()) {
                String dimensionNumber = en.getKey();
                String dimensionName = dimMetaMap.get(dimensionNumber).getName();
                // A viewpoint holds one member id per dimension, so it is wrapped in a one-element
                // list to reuse the same id lookup.
                dimFilters.add(getDimensionFromMeta(moduleId, viewId, dimensionName, dimensionNumber,
                        Collections.singletonList(en.getValue()), FSAFilterModeEnum.FIXED_CONDITION.getCodeString()));
            }
        }

        return dimFilters;
    }

    /**
     * 根据已得的模型维度数据信息生成维度信息
     */
    private FSAEasyModelBusFormPlugin.DimFilter getDimension(String name, String number, String filterMode,
                                                             List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilters) {
        // Plain assembly of a filter record from the given values, with no checks on them.
        FSAEasyModelBusFormPlugin.DimFilter dimension = new FSAEasyModelBusFormPlugin.DimFilter();
        dimension.setName(name);
        dimension.setNumber(number);
        dimension.setFilterMode(filterMode);
        dimension.setMemberFilters(memberFilters);
        return dimension;
    }

    /**
     * 根据已得的模型维度成员信息生成该类
     */
    private FSAEasyModelBusFormPlugin.MemberFilter getMember(Long id, String name, String number, String longNumber) {
        // Copies the four values as given, so null ids or names pass through unchanged.
        FSAEasyModelBusFormPlugin.MemberFilter memberFilter = new FSAEasyModelBusFormPlugin.MemberFilter();
        memberFilter.setId(id);
        memberFilter.setName(name);
        memberFilter.setNumber(number);
        memberFilter.setLongNumber(longNumber);
        return memberFilter;
    }

    /**
     * 根据维度从模型中查询维度，再生成维度信息
     */
    private FSAEasyModelBusFormPlugin.DimFilter getDimensionFromMeta(Long moduleId, Long viewId, String dimensionName,
                                                                     String dimensionNumber, Collection<?> filterParam,
                                                                     String filterMode) {
        // 得到过滤的维度成员的名称
        Map<String, OlapServerDimMemberMetaInfo> infoMap = FSABcmDataProvider.loadDimensionMembers(moduleId,
                viewId, dimensionNumber, "id", filterParam, true);
        if (infoMap.isEmpty()) {
            return getDimension(dimensionName, dimensionNumber, filterMode, Collections.emptyList());
        }

        List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilterList = new LinkedList<>();
        for (Map.Entry<String, OlapServerDimMemberMetaInfo> en : infoMap.entrySet()) {
            OlapServerDimMemberMetaInfo meta = en.getValue();
            // Null entries in the lookup result are skipped, so the member list can be shorter
            // than the requested ids.
            if (meta == null) {
                continue;
            }
            FSAEasyModelBusFormPlugin.MemberFilter memberFilter = getMember(meta.getId(), meta.getName(),
                    meta.getNumber(), meta.getLongNumber());
            memberFilterList.add(memberFilter);
        }
        return getDimension(dimensionName, dimensionNumber, filterMode, memberFilterList);
    }

    /**
     * 清理币别信息
     */
    private void removeCurrency(IDataModel model) {
        // Resets all four currency fields together so the id, name, number and long number can
        // never disagree.
        model.setValue("currencyid", null);
        model.setValue("currency_name", null);
        model.setValue("currency_number", null);
        model.setValue("currency_longnumber", null);
    }

    /**
     * 清理处理流程
     */
    private void removeProcess(IDataModel model) {
        // Resets all four process fields together so the id, name, number and long number can
        // never disagree.
        model.setValue("processid", null);
        model.setValue("process_name", null);
        model.setValue("process_number", null);
        model.setValue("process_longnumber", null);
    }

    /**
     * 生成一条维度成员过滤信息
     */
    private void createNewMemberEntryRow(String memberName, String memberNumber, Long memberId, String memberLongNumber,
                                         IDataModel model) {
        // The row is added under whichever dimension row is current, so the caller must set the
        // current dimension row first.
        int memberEntryIndex = model.createNewEntryRow("member_filter_entry");
        model.setValue("membername", memberName, memberEntryIndex);
        model.setValue("membernumber", memberNumber, memberEntryIndex);
        model.setValue("memberid", memberId, memberEntryIndex);
        model.setValue("memberlongnumber", memberLongNumber, memberEntryIndex);
    }

    /**
     * 初始化视图点上的维度，比如币别、处理流程
     */
    private void initViewPointDimension(IDataModel model, IFormView view, Template template, Long moduleId, Long viewId) {
        // For Currency and then Process, when the viewpoint holds a member id and the dimension
        // type index equals 1, the member is loaded and its fields are filled and locked. Returns
        // early if the template has no index or no viewpoint.
        Map<String, Integer> dimTypeIndex = template.getDimTypeIndex();
        if (dimTypeIndex == null || dimTypeIndex.isEmpty()) {
            return;
        }

        Map<String, Long> viewpoint = template.getViewpoint();
        if (viewpoint == null || viewpoint.isEmpty()) {
            return;
        }
        // 币别
        Long currencyMemberId = viewpoint.get("Currency");
        // The viewpoint id is checked first, so a dimension missing from the viewpoint skips the
        // lookup altogether.
        if (currencyMemberId != null && 1 == dimTypeIndex.get("Currency")) {
            Map<String, OlapServerDimMemberMetaInfo> infoMap = FSABcmDataProvider.loadDimensionMembers(moduleId,
                    viewId, "Currency", "id", Collections.singletonList(currencyMemberId), true);
            if (!infoMap.isEmpty()) {
                // Only the first value of the lookup map is used, since a single id was requested.
                OlapServerDimMemberMetaInfo currencyMetaInfo = infoMap.values().iterator().next();
                if (currencyMetaInfo != null) {
                    model.setValue("currencyid", currencyMetaInfo.getId());
                    model.setValue("currency_name", currencyMetaInfo.getName());
                    model.setValue("currency_number", currencyMetaInfo.getNumber());
                    model.setValue("currency_longnumber", currencyMetaInfo.getLongNumber());
                    // Locking the name field keeps the user from replacing the member the template
                    // fixed on its viewpoint.
                    view.setEnable(false, new String[]{"currency_name"});
                }
            }
        }
        // 流程
        Long processMemberId = viewpoint.get("Process");
        if (processMemberId != null && 1 == dimTypeIndex.get("Process")) {
            Map<String, OlapServerDimMemberMetaInfo> infoMap = FSABcmDataProvider.loadDimensionMembers(moduleId,
                    viewId, "Process", "id", Collections.singletonList(processMemberId), true);
            if (!infoMap.isEmpty()) {
                OlapServerDimMemberMetaInfo processMetaInfo = infoMap.values().iterator().next();
                if (processMetaInfo != null) {
                    model.setValue("processid", processMetaInfo.getId());
                    model.setValue("process_name", processMetaInfo.getName());
                    model.setValue("process_number", processMetaInfo.getNumber());
                    model.setValue("process_longnumber", processMetaInfo.getLongNumber());
                    view.setEnable(false, new String[]{"process_name"});
                }
            }
        }
    }

}
