/*
 * Drives a modal settings form opened with an F7PARAM custom parameter whose pageType chooses one
 * of two modes. DATASOURCE_FIELD fills the entryentity grid from a parameter template and earlier
 * source values, while COMBINATION_PARAM builds two fixed rows for length and default value. In
 * data-source mode, clicking a row's paramvalue hyperlink opens a base-data F7 list or a dynamic
 * form, after checking that any row it depends on has a value. The choice comes back through
 * closedCallBack under the action id bcm_cslscheme_f7callback, and propertyChanged then updates
 * dependent rows. The save button validates rows and returns a map to the parent view, branching
 * on the pageType kept in the page cache.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.disf.model.impl.IDataMapEntry;
import kd.data.fsa.formplugin.util.BaseDataUtil;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSAJSONUtils;
import kd.data.fsa.utils.FSAParamTemplateHelper;

/***
 * 准则参数设置界面控制
 */
public class FSASrcParamSettingFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Value of pageType that selects data-source mode, where rows come from a parameter template
     * and values are chosen through pickers.
     */
    private static final String DATA_SOURCE = "DATASOURCE_FIELD";
    /**
     * Value of pageType that selects the two-row length and default-value mode built by paramInit.
     */
    private static final String PARAM = "COMBINATION_PARAM";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller's JSON must carry pageType; the mode is cached in the page cache so
        // hyperLinkClick and save can branch on it later.
        JSONObject params = (JSONObject)getView().getFormShowParameter().getCustomParam("F7PARAM");
        getPageCache().put("pageType", params.getString("pageType"));
        // Any other pageType leaves the grid with no rows.
        if (DATA_SOURCE.equals(getPageCache().get("pageType"))){
            dataSourceInit(params);
        } else if (PARAM.equals(getPageCache().get("pageType"))){
            paramInit(params);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the save control is registered here, and click closes the view for any other key it
        // receives.
        this.addClickListeners("save");
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Routes hyperlink clicks on entryentity cells to hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "save":
                this.save();
                break;
            default:
                // Any key other than save closes the form without returning data to the parent.
                getView().close();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        // The current entry row is the one whose hyperlink opened the picker, so the result is
        // written back to that row.
        int curIdx = model.getEntryCurrentRowIndex("entryentity");
        switch (key){
            // Both the base-data F7 list and the dynamic form use this action id, so the branches
            // below tell the results apart by the form's paramNumber.
            case "bcm_cslscheme_f7callback":
                // 接收fsa_combinationparam返回的列集合
                Object returnData = closedCallBackEvent.getReturnData();
                JSONObject params = (JSONObject)getView().getFormShowParameter().getCustomParam("F7PARAM");
                String paramNumber = params.getString("paramNumber");
                //文件自定参数来源
                if ("fileParamSource".equals(paramNumber)){
                    // A null result means the dynamic form closed without returning data, so the
                    // row is left unchanged.
                    if (returnData != null){
                        //设置参数值
                        model.setValue("param", returnData, curIdx);
                        String number = (String) model.getValue("number");
                        if ("fileUpload".equals(number)){
                            // For the upload row the return value is FSAFileInfoModel JSON; param
                            // keeps the whole JSON and only the file name is shown.
                            FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(returnData.toString(), FSAFileInfoModel.class);
                            model.setValue("paramvalue", fileInfoModel.getFileName(), curIdx);
                        } else if ("selectSheet".equals(number)){
                            // For the sheet row the returned value is shown as it is.
                            model.setValue("paramvalue", returnData, curIdx);
                        }
                    }
                    break;
                } else {
                    // Other sources return selected rows from the F7 list; only the first row is
                    // used, its primary key as param and its name as display text.
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                    if(selectedRows == null){
                        // Null means the list was closed without a choice, so nothing changes.
                        return;
                    }
                    model.setValue("param", selectedRows.get(0).getPrimaryKeyValue(), curIdx);
                    model.setValue("paramvalue", selectedRows.get(0).getName(), curIdx);
                }
                break;
            default:
        }
    }

    /***
     * 分录参数值超链接的点击事件
     * @param evt：点击事件对象
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Pickers open only in data-source mode; hyperlink clicks in the other mode do nothing.
        if (DATA_SOURCE.equals(getPageCache().get("pageType"))) {
            int row = evt.getRowIndex();
            String fieldKey = evt.getFieldName();
            if ("paramvalue".equals(fieldKey)) {
                // 获取行所在实体
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
                String relynumber = entryentity.getString("relynumber");
                String datarequest = entryentity.getString("datarequest");
                String requesttype = entryentity.getString("requesttype");
                String filter = entryentity.getString("filter");
                String formId = entryentity.getString("formid");
                String caption = entryentity.getString("caption");
                String paramNumber = entryentity.getString("number");
                String param = entryentity.getString("param");
                // The row's hidden settings, written by dataSourceInit, decide which picker opens
                // and how it is filtered.
                getDataSetWithMethod(requesttype, filter, datarequest, relynumber, formId, caption, paramNumber, param);
            }
        }
    }

    /**
     * Resolves display names for saved values in a first pass, then creates one grid row per
     * template entry, so a failed lookup stops before any row is created.
     */
    private void dataSourceInit(JSONObject params){
        String paramNumber = params.getString("paramNumber");
        IDataModel model = this.getModel();
        // Holds earlier chosen values keyed by parameter number; when it is null no names are
        // resolved and each row shows its template prompt.
        Map<String , Object> srcParam = FSADataCollectionHelper.getSrcParamMapFromJson(params.getString("paramsrc_tag"));
        // 获取模板准则参数
        DynamicObject entityLoad = FSAParamTemplateHelper.getParamDynamic(paramNumber);
        DynamicObjectCollection entryentity = entityLoad.getDynamicObjectCollection("entryentity");
        Map<String, String> number2name = new HashMap<>(2);
        Map<String, Object> number2value = new HashMap<>(2);
        if (srcParam != null) {
            try {
                for (DynamicObject dynamicObject : entryentity) {
                    String paramNum = dynamicObject.getString("paramnumber");
                    Object paramValue = srcParam.get(paramNum);
                    // Parameters with no saved value are skipped here and later fall back to the
                    // template's operatename text.
                    if (paramValue == null) {
                        continue;
                    }
                    // 请求类型，0，基础资料，1，接口，2，动态表单
                    DynamicObject objectType = dynamicObject.getDynamicObject("objecttype");
                    String datarequest = objectType == null? "" : objectType.getString("number");
                    String value2name = null;
                    String requestType = dynamicObject.getString("requesttype");
                    // Request type 0 resolves a base-data value to the loaded record's name.
                    if ("0".equals(requestType)){
                        value2name = getValueWithJczl(datarequest, paramValue);
                    } else if ("1".equals(requestType)){
                        // Interface values are parsed as long, so a non-numeric value throws
                        // NumberFormatException, which the RuntimeException handler below catches.
                        value2name = getValueWithInterface(datarequest, Long.parseLong(paramValue.toString()));
                    } else if("2".equalsIgnoreCase(requestType)){
                        // For the upload parameter the stored value is FSAFileInfoModel JSON and
                        // only its file name is displayed; other dynamic-form values are shown as
                        // text.
                        if ("fileUpload".equals(paramNum)){
                            FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(paramValue.toString(), FSAFileInfoModel.class);
                            value2name = fileInfoModel.getFileName();
                        } else {
                            value2name = paramValue.toString();
                        }
                    }
                    number2name.put(paramNum, value2name);
                    number2value.put(paramNum, paramValue);
                }
            }catch (RuntimeException exception){
                // Any RuntimeException during name resolution shows an error notification and
                // returns before rows are created, leaving the grid empty.
                getView().showErrorNotification(ResManager.loadKDString("初始化失败。原因：合并体系或组织视图对应数据不存在，请重新选择数据", "FSASrcParamSettingFormPlugin_1", "data-fsa-formplugin"));
                return;
            }
        }
        int index=0;
        //设置准则参数实体
        model.batchCreateNewEntryRow("entryentity", entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            String paramNum = dynamicObject.getString("paramNumber");
            model.setValue("name", dynamicObject.getString("paramname"), index);
            model.setValue("number", paramNum , index);
            model.setValue("datatype", getDataType(dynamicObject.getString("datatype")), index);
            // isnecessary is stored as the text 1 or 0, which save compares against the string 1.
            model.setValue("isnecessary", dynamicObject.getBoolean("isinput") ? "1" : "0", index);
            // Shows the resolved name when a saved value exists, otherwise the template's
            // operatename prompt text.
            model.setValue("paramvalue", number2name.getOrDefault(paramNum, dynamicObject.getString("operatename")), index);
            model.setValue("param", number2value.get(paramNum), index);
            // 请求类型，0，基础资料，1，接口，2，动态表单
            DynamicObject objectType = dynamicObject.getDynamicObject("objecttype");
            String datarequest = objectType == null? "" : objectType.getString("number");
            // The hidden fields datarequest, relynumber, requesttype, filter, formid and caption
            // are read back by hyperLinkClick to open and filter the picker.
            model.setValue("datarequest", datarequest, index);
            model.setValue("relynumber", dynamicObject.getString("relyparamnumber"), index);
            model.setValue("requesttype", dynamicObject.getString("requesttype"), index);
            model.setValue("filter", dynamicObject.getString("filter"), index);
            model.setValue("formid", dynamicObject.getString("formid"), index);
            model.setValue("caption", dynamicObject.getString("caption"), index);
            // Locks both cells on this row so the user does not type into them; paramvalue is
            // filled through the hyperlink picker instead.
            getView().setEnable(Boolean.FALSE, index, "isnecessary", "paramvalue");
            index++;
        }
    }

    /**
     * Maps the template's datatype code to a localised label, for example 3 gives the integer
     * label; unknown codes give an empty string.
     */
    private String getDataType(String dataTypeValue){
        switch (dataTypeValue){
            case "0":
                return ResManager.loadKDString("日期", "FSASrcParamSettingFormPlugin_5", "data-fsa-formplugin");
            case "1":
                // 基础资料
                return ResManager.loadKDString("基础资料", "FSASrcParamSettingFormPlugin_6", "data-fsa-formplugin");
            case "2":
                return ResManager.loadKDString("浮点数", "FSASrcParamSettingFormPlugin_7", "data-fsa-formplugin");
            case "3":
                return ResManager.loadKDString("整数", "FSASrcParamSettingFormPlugin_8", "data-fsa-formplugin");
            case "4":
                return ResManager.loadKDString("布尔型", "FSASrcParamSettingFormPlugin_9", "data-fsa-formplugin");
            case "5":
                return ResManager.loadKDString("字符串", "FSASrcParamSettingFormPlugin_10", "data-fsa-formplugin");
            case "6":
                return ResManager.loadKDString("文件上传", "FSASrcParamSettingFormPlugin_11", "data-fsa-formplugin");
            default:
                return "";
        }
    }

    private String getValueWithInterface(String datarequest, Long paramvalue) {
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // When param changes on the current row, every row is checked: after a file upload the
        // selectSheet row gets the file's first sheet, and rows whose relynumber equals the
        // changed row's number are cleared.
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("param".equals(name)){
            int curIdx = model.getEntryCurrentRowIndex("entryentity");
            String number = (String)model.getValue("number", curIdx);
            int rowCount = model.getEntryRowCount("entryentity");
            JSONObject params = (JSONObject)getView().getFormShowParameter().getCustomParam("F7PARAM");
            String paramNumber = params.getString("paramNumber");
            // Reloads the template so each row's paramnumber and operatename can be read by index;
            // this relies on grid rows being in template order, as dataSourceInit creates them.
            DynamicObject entityLoad = FSAParamTemplateHelper.getParamDynamic(paramNumber);
            DynamicObjectCollection entryentity = entityLoad.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < rowCount; i++) {
                String relyNumber = (String)model.getValue("relynumber", i);
                if ("fileUpload".equalsIgnoreCase(number) && "selectSheet".equalsIgnoreCase(entryentity.get(i).getString("paramnumber"))){
                    // Reads the uploaded file's JSON from the param of row 0.
                    String fileParam = (String)model.getValue("param", 0);
                    if (StringUtils.isNotEmpty(fileParam)){
                        FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(fileParam,FSAFileInfoModel.class);
                        List<String> sheetNameList = fileInfoModel.getSheetNameList();
                        // The first sheet name becomes both value and display text, e.g. a file
                        // with sheets A and B preselects A.
                        model.setValue("param", sheetNameList.get(0), i);
                        model.setValue("paramvalue", sheetNameList.get(0), i);
                    }
                } else if (StringUtils.isNotEmpty(relyNumber) && number.equals(relyNumber)){
                    // A dependent row is reset because its earlier choice was filtered by the old
                    // value; its display text falls back to the template prompt.
                    model.setValue("param", null, i);
                    model.setValue("paramvalue", entryentity.get(i).getString("operatename"), i);
                }
            }

        }
    }

    /***
     * 从基础资料那里得到值
     * @param datarequest 资料编号
     * @param paramValue 参数值
     */
    private String getValueWithJczl(String datarequest, Object... paramValue) {
        // Loads the record by primary key from the entity named by datarequest and returns its
        // name field; only the first vararg is used.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramValue[0], datarequest);
        return dynamicObject.getString("name");
    }

    /***
     * 获得基础资料或者接口数据集合
     * @param requestType 请求类型
     * @param filter 过滤字段
     * @param datarequest 基础资料编号、接口编号或者单据编号
     * @param relynumber 依赖参数的编号
     * @param formId 表单编号
     * @param caption 表单标题
     * @param paramNumber 字段编号
     * @param param 参数值
     */
    private void getDataSetWithMethod(String requestType, String filter, String datarequest, String relynumber,
                                      String formId, String caption, String paramNumber, String param) {
        // rely is true only when the row names a relynumber, and the entry then carries the row it
        // depends on.
        IDataMapEntry<Boolean, DynamicObject> relyEntry = checkAndGetRelyValue(relynumber);
        Boolean rely = relyEntry.getKey();
        DynamicObject relyDynamicObject = relyEntry.getValue();
        if (rely){
            // A dependency whose row has no param yet stops the picker and tells the user which
            // parameter to choose first.
            if (!StringUtils.isNotEmpty(relyDynamicObject.getString("param"))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s",
                        "FSASrcParamSettingFormPlugin_0", "data-fsa-formplugin"), relyDynamicObject.getString("name")));
                return;
            }
        }
        // Request type 0 opens a base-data list, 1 the interface path and 2 a dynamic form; any
        // other value opens nothing.
        if ("0".equals(requestType)){
            openjczlF7(datarequest, filter, relyEntry);
        } else if ("1".equals(requestType)){
            openF7WithInterface(datarequest, relyEntry);
        } else if ("2".equals(requestType)){
            openDynForm(paramNumber, formId, caption, relyEntry, param);
        }
    }

    private void openDynForm(String paramNumber, String formId, String caption, IDataMapEntry<Boolean, DynamicObject> relyEntry, String param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Boolean rely = relyEntry.getKey();
        if (rely){
            DynamicObject value = relyEntry.getValue();
            // With a dependency, the depended-on row's param is passed to the dynamic form as
            // customDependOn.
            formShowParameter.setCustomParam("customDependOn", value.getString("param"));
        }
        if ("fileUpload".equals(paramNumber)){
            // The upload form is opened with customHiddenOperatePanel set to true.
            formShowParameter.setCustomParam("customHiddenOperatePanel", Boolean.TRUE);
        }
        // Sends the row's current param to the form as customEcho.
        formShowParameter.setCustomParam("customEcho", param);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id routes the form's return data into closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_cslscheme_f7callback");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void openF7WithInterface(String datarequest, IDataMapEntry<Boolean, DynamicObject> relyEntry) {
    }

    /***
     * 弹出基础资料F7
     * @param datarequest 基础资料编号
     * @param filter 过滤属性
     * @param relyEntry 依赖表达式实体
     */
    private void openjczlF7(String datarequest, String filter,
        IDataMapEntry<Boolean, DynamicObject> relyEntry) {
        ListShowParameter listShowParameter = new ListShowParameter();
        Boolean rely = relyEntry.getKey();
        String filterName = null;
        Collection<Long> filterCollections = null;
        // With a dependency, the list is restricted to records whose filter field is in a
        // one-element set holding the depended-on row's param read as a long.
        if (rely){
            filterName = filter;
            DynamicObject value = relyEntry.getValue();
            long paramfilter = value.getLong("param");
            filterCollections = Collections.singleton(paramfilter);
        }
        // bcm_cslscheme gets a filter list so the number DefaultRateScheme can be excluded along
        // with the dependency filter; other entities get only the dependency filter, or none.
        if ("bcm_cslscheme".equals(datarequest)){
            List<QFilter> qFilters = new ArrayList<>(2);
            // 排除默认汇率方案
            if (rely){
                qFilters.add(new QFilter(filterName, "in", filterCollections));
            }
            qFilters.add(new QFilter("number", "!=", "DefaultRateScheme"));
            BaseDataUtil.openF7List(this, datarequest, "bcm_cslscheme_f7callback", qFilters,
                Collections.singletonMap("custom", "fsa"));
        } else {
            BaseDataUtil.openF7List(this, datarequest, "bcm_cslscheme_f7callback", filterName, filterCollections,
                Collections.singletonMap("custom", "fsa"));
        }
    }

    /***
     * 检查依赖关系是否生效
     * @param relynumber 依赖的参数编码
     * @return false：相对于返回值此关系未生效，true：相对于返回值此关系生效
     */
    private IDataMapEntry<Boolean, DynamicObject> checkAndGetRelyValue(String relynumber) {
        // A blank relynumber means no dependency and is returned as FALSE with a null row.
        if (org.apache.commons.lang3.StringUtils.isEmpty(relynumber)){
            return new IDataMapEntry<>(Boolean.FALSE, null);
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Picks the first grid row whose number equals relynumber.
        Optional<DynamicObject> relyRow = entryentity.stream().filter(p -> p.getString("number").equals(relynumber)).findFirst();
        DynamicObject dynamicObject = relyRow.get();
        return new IDataMapEntry<>(Boolean.TRUE, dynamicObject);
    }

    /***
     * 裁剪参数类型初始化
     */
    private void paramInit(JSONObject params) {
        // Builds exactly two rows, length at index 0 and DefaultValue at index 1, which is why the
        // enable calls below use fixed indexes.
        IDataModel model = this.getModel();
        // 添加字段长度和默认值两行裁剪参数
        int lengthRow = model.createNewEntryRow("entryentity");
        int defaultValueRow = model.createNewEntryRow("entryentity");
        model.setValue("name", "字段长度", lengthRow);
        model.setValue("number", "length", lengthRow);
        model.setValue("datatype", "基础资料", lengthRow);
        model.setValue("isnecessary", 1, lengthRow);
        model.setValue("name", "默认值", defaultValueRow);
        model.setValue("number", "DefaultValue", defaultValueRow);
        model.setValue("datatype", "基础资料", defaultValueRow);
        model.setValue("isnecessary", 0, defaultValueRow);
        // isQuote must be present as a Boolean; when true both values and the default-value row's
        // required flag are locked.
        if((Boolean) params.get("isQuote")){
            getView().setEnable(Boolean.FALSE, 0, "paramvalue");
            getView().setEnable(Boolean.FALSE, 1, "paramvalue");
            getView().setEnable(Boolean.FALSE, 1, "isnecessary");

        }
        // The length row's required flag is always locked at 1.
        getView().setEnable(Boolean.FALSE, 0, "isnecessary");
        // Exactly three custom params means no saved length is given, so createtype picks a
        // default length: 0 gives 255, 1 gives 50, 2 gives 23, others leave it empty; otherwise
        // the saved length and DefaultValue are shown.
        if (params.size() == 3){
            int createtype = Integer.parseInt((String)params.get("createtype"));
            switch (createtype){
                case 0:
                    model.setValue("paramvalue", 255, lengthRow);
                    break;
                case 1:
                    model.setValue("paramvalue", 50, lengthRow);
                    break;
                case 2:
                    model.setValue("paramvalue", 23, lengthRow);
                    break;
                default:
            }
        } else {
            model.setValue("paramvalue", params.get("length"), lengthRow);
            model.setValue("paramvalue", params.get("DefaultValue"), defaultValueRow);
        }

    }

    /***
     * 保存返回的参数
     */
    private void save() {
        // Builds a map with one entry per row for the parent, stopping at the first row that fails
        // a check, in which case nothing is returned and the form stays open.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        Map<String, Object> returnData = new HashMap<>();
        for (DynamicObject dynamicObject : entryentity) {
            String isNecessary = dynamicObject.getString("isnecessary");
            String number = dynamicObject.getString("number");
            Object paramObjectValue = dynamicObject.get("paramvalue");
            // Outside data-source mode the displayed paramvalue itself is the result.
            if(!DATA_SOURCE.equals(getPageCache().get("pageType"))){
                try {
                    if(number.equals("length")){
                        // The length must parse as a non-negative integer; e.g. 50 is accepted and
                        // -1 is rejected.
                        int paramValue = Integer.parseInt((String)paramObjectValue);
                        if(paramValue < 0){
                            this.getView().showTipNotification(ResManager.loadKDString("字段长度的参数值应为大于等于0的整数", "FSASrcParamSettingFormPlugin_2", "data-fsa-formplugin"));
                            return;
                        }

                    }
                    returnData.put(dynamicObject.getString("number"), paramObjectValue);
                } catch (NumberFormatException e) {
                    // A length that does not parse, including an empty one, blocks saving only
                    // when the row is required; otherwise the row is left out of the map.
                    if ("1".equals(isNecessary)){
                        this.getView().showTipNotification(ResManager.loadKDString("参数值应为整数，请重新输入",
                                "FSASrcParamSettingFormPlugin_3", "data-fsa-formplugin"));
                        return;
                    }
                }
            } else {
                // Data-source mode returns the hidden param, not the display text.
                String value = (String) dynamicObject.get("param");
                JSONObject params = (JSONObject)view.getFormShowParameter().getCustomParam("F7PARAM");
                String paramNumber = params.getString("paramNumber");
                // fileParamSource values are JSON or sheet names and stay strings; other sources
                // hold ids parsed to long, with null when empty.
                if ("fileParamSource".equals(paramNumber)){
                    returnData.put(number, value);
                } else {
                    returnData.put(number, StringUtils.isNotEmpty(value) ? Long.parseLong(value) : null);
                }

                // 有参数值时一并返回显示名称
                if (StringUtils.isNotEmpty(value)){
                    // The display text is also returned under the number plus name, e.g. key abc
                    // gives abcname.
                    returnData.put(number+ "name", paramObjectValue);
                }
            }
            // 判断是不是必录项。如果是必录项则先校验是否填写
            if("1".equals(isNecessary) &&
                    ((DATA_SOURCE.equals(getPageCache().get("pageType")) && StringUtils.isBlank(dynamicObject.get("param"))) ||
                            (PARAM.equals(getPageCache().get("pageType")) && StringUtils.isBlank(paramObjectValue)))){
                // Required rows are checked against param in data-source mode and against
                // paramvalue in the other mode; the row has already been added to the map, but a
                // failure returns without sending it.
                this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填，请填写完毕后再保存",
                        "FSASrcParamSettingFormPlugin_4", "data-fsa-formplugin"));
                return;
            }
        }
        // Reached only when every row passes; hands the map to the parent and closes the form.
        view.returnDataToParent(returnData);
        view.close();
    }
}
