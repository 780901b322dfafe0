/*
 * Drives a test form for the multidimensional data provider: the user picks a module and an
 * organisation view, chooses a query type and presses a button, and query dispatches to one
 * loader. Each loader calls a static FSABcmDataProvider method and writes the answer into form
 * entries or a text log. The dimension list entry feeds later calls, since its selected rows,
 * display types and its dimension id, number and entity name fields become arguments for member
 * queries, which fill the member entry under each dimension row. Each query rebuilds the shared
 * log builder first and writes it to the log field last, so loaders only append to it.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.data.fsa.olap.OlapConnectionInformation;
import kd.data.fsa.olap.OlapDimensionLookupMetaInfo;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.olap.Template;
import kd.data.fsa.olap.TemplateCatalog;
import kd.data.fsa.utils.FSABcmDataProvider;

/**
 * @Description 多维数据服务工具类客户端测试页面
 */

public class FsaQueryerUtilsFormPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener  {

    /**
     * Keys of the form's fields, entries and buttons, as used by getValue, setValue, getControl
     * and the click switch; each must match a key on the form.
     */
    public static final String MODULE = "module";
    public static final String ORGVIEW = "orgview";
    public static final String CUBENUM = "cubenum";
    public static final String OLAPATTRNAME = "olapattributename";
    public static final String OLAPATTRVALUE ="olapattributevalue";
    public static final String QUERYINTERFACE = "queryinterface";
    public static final String BTN_QUERY = "query";
    public static final String DIMLIST = "dimlist";
    public static final String DIMMENLIST = "dimmemlist";
    public static final String DIMNAME = "dimname";
    public static final String DIMENTITYNAME = "dimentityname";
    public static final String DIMNUMBER = "dimnum";
    public static final String PARAM = "param";
    public static final String LOG = "log";
    public static final String DIMID = "dimid";
    public static final String BTN_CHANGE_DISPLAY = "changedisplay" ;
    public static final String CONN_LIST ="connlist";
    public static final String MENBERACCOUNT ="menberaccount";
    /**
     * Log text for the current query. It is null until the first query and is replaced by logInit
     * at the start of each one, so loaders that append to it depend on query having run logInit
     * first.
     */
    private StringBuilder log = null;

    /**
     * Hooks the organisation view picker so beforeF7Select can filter it, and routes both buttons
     * to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgView = this.getControl(ORGVIEW);
        orgView.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_QUERY, BTN_CHANGE_DISPLAY);
    }

    /**
     * Runs before the organisation view picker opens. With a module chosen, it tags the list with
     * a custom parameter and adds a filter on model equal to the module's id, so only views of
     * that module are offered. Without a module, it cancels the picker and shows a tip asking for
     * the module first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject module = (DynamicObject) this.getModel().getValue(MODULE);
        if (module != null) {
            ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParam.setCustomParam("custom", "fsa");
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(new QFilter("model", "=", module.get("id")));
        } else {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification("请先选择合并体系") ;
        }
    }


    @Override
    public void click(EventObject evt) {
        // The cast assumes the source is a Button, which holds for the two keys registered in
        // registerListener; any other key falls through the switch and does nothing.
        super.click(evt);
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_QUERY:
                query();
                break;
            case BTN_CHANGE_DISPLAY:
                changeDisplay() ;
                break ;
        }


    }

    /**
     * Flips diplaytype on each selected dimension row: 1 becomes 0 and any other value becomes 1,
     * so a row holding 0 turns into 1. loadModuleDimensionMetas reads this flag to decide which
     * array a dimension number goes into.
     */
    private void changeDisplay(){
        IDataModel model = this.getModel();
        EntryGrid dimListCtrl = this.getControl(DIMLIST);
        int[] selectRows = dimListCtrl.getSelectRows();
        for (int selectRow : selectRows) {
            int displayType = Integer.parseInt((String)model.getValue("diplaytype",selectRow));
            if (displayType==1){
                model.setValue("diplaytype",0,selectRow);
            }else {
                model.setValue("diplaytype",1,selectRow);
            }
        }
    }


    /**
     * Only the module field is handled; other property changes are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name){
            case MODULE:
                // Clearing the field clears the cube number too.
                DynamicObject module = (DynamicObject) this.getModel().getValue(MODULE);
                this.getModel().setValue(CUBENUM, module == null ? null : FSABcmDataProvider.getModelNumber(module.getLong("id")));
                break;
            default:
        }
    }

    /**
     * Reads the query type and the shared module and view ids, resets the log, runs the chosen
     * loader and writes the log back. For example, type 3 passes both ids to loadDimensionMembers.
     * A value with no matching case leaves only the request and trace ids in the log.
     */
    private void query() {
        IDataModel model = this.getModel();
        int queryType = Integer.parseInt((String)this.getModel().getValue(QUERYINTERFACE));
        // These reads sit outside the try block. A non-numeric query type throws here and never
        // reaches the log. An unset module leaves modelId null, which only the queries that need
        // a module fail on, in the log.
        Long modelId = model.getValue(MODULE) == null ? null : ((DynamicObject) model.getValue(MODULE)).getLong("id");
        Long cslScheme = null;
        if (model.getValue(ORGVIEW)!=null){
            cslScheme = ((DynamicObject) model.getValue(ORGVIEW)).getLong("id") ;
        }
        // Must run before the switch, since every loader appends to log.
        logInit();
        try {
            switch (queryType){

                case 0:
                    loadModuleAllDimensionMetas(modelId);
                    break ;
                case 1:
                    loadModuleDimensionMeta(modelId,(String)model.getValue(PARAM));
                    break;
                case 2:
                    loadModuleDimensionMetas(modelId,cslScheme);
                    break;
                case 3:
                    loadDimensionMembers(modelId,cslScheme);
                    break;
                case 5:
                    String dimId = (String) model.getValue(DIMID);
                    // The dimension id comes from the DIMID field, which the dimension loaders
                    // fill. Long.parseLong throws on non-numeric text, and that exception lands in
                    // the log through the catch.
                    if (StringUtils.isNotEmpty(dimId)){
                        loadCurrentUserVisiableEntities(modelId,Long.parseLong(dimId));
                    }else {
                        this.getView().showTipNotification("无法获取维度ID，请先执行获取维度的相关方法！");
                    }
                    break;
                case 6:
                    dimId = (String) model.getValue(DIMID);
                    String entityName = (String) model.getValue(DIMENTITYNAME);
                    // Both the id and the entity name are needed; if either is empty, a tip is
                    // shown and no provider call is made.
                    if (StringUtils.isNotEmpty(dimId) && StringUtils.isNotEmpty(entityName)){
                        loadDimensionMemberNumberNames(Long.parseLong(dimId),entityName);
                    }else {
                        this.getView().showTipNotification("无法获取维度ID或实体对象名称");
                    }
                    break;
                case 7:
                    dimId = (String) model.getValue(DIMID);
                    entityName = (String) model.getValue(DIMENTITYNAME);
                    if (StringUtils.isNotEmpty(dimId) && StringUtils.isNotEmpty(entityName)){
                        loadDimensionMemberNumberId(Long.parseLong(dimId),entityName);
                    }else {
                        this.getView().showTipNotification("无法获取维度ID或实体对象名称");
                    }
                    break;
                case 8:
                    getModelNumber(modelId);
                    break;
                case 9:
                    getOlapConnectionInformation(modelId);
                    break;
                case 10:
                    loadScenaio(modelId);
                    break;
                case 11:
                    loadtemplate(modelId);
                    break;
                case 12:
                    loadtemplateCatalogs(modelId);
                    break;
                case 13 :
                    loadDimMemberFromTemplates();
                    break;
                case 14 :
                    loadModules();
                    break;
                case 15 :
                    loadCslSchemeInfo();
                    break ;
                default:
            }
        } catch (Exception e) {
            logAppend("Exception massage: " + e.getMessage());
            logAppend("Stack trace: " + Arrays.toString(e.getStackTrace()));
        }
        // Written after the try, so the log is shown both on success and after an exception.
        model.setValue(LOG,log.toString());

    }

    /**
     * Checks whether the number typed into param names an existing scheme and logs the boolean.
     * lang3 isNumeric rejects null, empty text and signs, so "-5" or an empty field logs the
     * prompt for a long instead of calling the provider.
     */
    private void loadCslSchemeInfo() {
        IDataModel model = this.getModel();
        String param = (String)model.getValue(PARAM);
        if (org.apache.commons.lang3.StringUtils.isNumeric(param)){
            boolean exists = FSABcmDataProvider.exitCslSchemeInfo(Long.parseLong(param));
            logAppend("isexit = "+exists);
        }else {
            logAppend("请输入长整型");
        }
    }

    /**
     * Same check as loadCslSchemeInfo, but asks whether param names an existing module id.
     */
    private void loadModules() {
        IDataModel model = this.getModel();
        String param = (String)model.getValue(PARAM);
        if (org.apache.commons.lang3.StringUtils.isNumeric(param)){
            boolean exists = FSABcmDataProvider.exitMoudleId(Long.parseLong(param));
            logAppend("isexit = "+exists);
        }else {
            logAppend("请输入长整型");
        }

    }

    /**
     * Loads one template and appends its text form to the log. A non-empty, all-digit param
     * replaces the built-in default id; otherwise the default is used.
     */
    private void loadDimMemberFromTemplates() {
        IDataModel model = this.getModel();
        String param = (String) model.getValue(PARAM);
        long templateId = 1275175571919220736L;
        // The emptiness test comes first because the older commons-lang isNumeric returns true for
        // an empty string, which Long.parseLong would reject.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(param) && org.apache.commons.lang.StringUtils.isNumeric(param)){
            templateId = Long.parseLong(param) ;
        }
        Template template = FSABcmDataProvider.loadDimMemberFromTemplate(templateId);
        log.append(template);
        // query overwrites this value with the same builder's text once the method returns.
        model.setValue(LOG, log.toString());
    }

    /**
     * Parses param as three parts separated by ';': a template catalog id, a JSON int array of
     * filters and a JSON array of arrays of filter parameters. It then appends each returned
     * template to the log. For example, "5;[1,2];[[7,8],[9]]" gives id 5, filter {1,2} and params
     * {{7,8},{9}}. A null param passes null for all three.
     */
    private void loadtemplate(Long modelId) {
        IDataModel model = this.getModel();
        String value = (String) model.getValue(PARAM);
        Long templateCatalogId = null;
        Object[][] params=null;
        int[] filter =null;
        if (value!=null) {
            String[] split = value.split(";");
            if (split.length<3){
                // The builder itself is passed as the value. query later writes log.toString(), so
                // the second hint appended below also reaches the field.
                model.setValue(LOG,log.append("参数设置错误，请用';'分隔参数。第一个参数是模板Id,是个long类型；第二参数是过滤器集合，是一个int数组,用符号'[]'表示，例如：[1,2,3]；第三个参数是过滤器参数集合，是一个二维数组,使用符号'[[]]'表示，例如[[937477542388971520,937477542464468992],[937477542439302144]]"));
                log.append("三个参数必须都有，设置为null时只需';'与';'之间不填任何值。");
                return;
            }
            String param1 = split[0].trim();
            // An empty first part means no catalog id.
            templateCatalogId = StringUtils.isEmpty(param1)? null: Long.parseLong(param1);
            String param2 = split[1].trim();
            JSONArray jsonArray2 = JSONArray.parseArray(param2);
            // When fastjson returns null for a part, the matching argument stays null and is
            // passed on as null.
            if (jsonArray2!=null) {
                filter = new int[jsonArray2.size()];
                for (int i = 0; i < jsonArray2.size(); i++) {
                    // Each element is cast to Integer, so the filter part must hold whole numbers
                    // that fastjson parses as Integer.
                    filter[i] = (Integer) jsonArray2.get(i);
                }
            }
            JSONArray jsonArray3 = JSONArray.parseArray(split[2].trim());
            if(jsonArray3!=null) {
                params = new Object[jsonArray3.size()][];
                for (int i = 0; i < jsonArray3.size(); i++) {
                    // Every element of the third part must itself be a JSON array; its items are
                    // copied exactly as fastjson parsed them.
                    JSONArray jsonArray = (JSONArray) jsonArray3.get(i);
                    Object[] obj = new Object[jsonArray.size()];
                    for (int j = 0; j < jsonArray.size(); j++) {
                        obj[j] = jsonArray.get(j);
                    }
                    params[i] = obj;
                }
            }
        }
        List<Template> templates = FSABcmDataProvider.loadTemplate(modelId,templateCatalogId,filter,params);
        for (int i = 0; i < templates.size(); i++) {
            log.append(templates.get(i).toString()) ;
        }
    }

    /**
     * Uses the same parsing as loadtemplate without the catalog id: two ';' parts for the int
     * filter array and the array of parameter arrays. For example, "[1];[[7]]" gives filter {1}
     * and params {{7}}. Each returned catalog is appended to the log.
     */
    private void loadtemplateCatalogs(Long modelId) {
        IDataModel model = this.getModel();
        String value = (String) model.getValue(PARAM);
        Object[][] params=null;
        int[] filter =null;
        if (value!=null) {
            String[] split = value.split(";");
            if (split.length<2){
                model.setValue(LOG,log.append("参数设置错误，请用';'分隔参数。第一参数是过滤器集合，是一个int数组,用符号'[]'表示，例如：[1,2,3]；第二个参数是过滤器参数集合，是一个二维数组,使用符号'[[]]'表示，例如[[937477542388971520,937477542464468992],[937477542439302144]]"));
                log.append("两个参数必须都有，设置为null时只需';'与';'之间不填任何值。");
                return;
            }
            String param1 = split[0].trim();
            JSONArray jsonArray1 = JSONArray.parseArray(param1);
            if (jsonArray1!=null) {
                filter = new int[jsonArray1.size()];
                for (int i = 0; i < jsonArray1.size(); i++) {
                    filter[i] = (Integer) jsonArray1.get(i);
                }
            }
            JSONArray jsonArray2 = JSONArray.parseArray(split[1].trim());
            if(jsonArray2!=null) {
                params = new Object[jsonArray2.size()][];
                for (int i = 0; i < jsonArray2.size(); i++) {
                    JSONArray jsonArray = (JSONArray) jsonArray2.get(i);
                    Object[] obj = new Object[jsonArray.size()];
                    for (int j = 0; j < jsonArray.size(); j++) {
                        obj[j] = jsonArray.get(j);
                    }
                    params[i] = obj;
                }
            }
        }
        List<TemplateCatalog> templateCatalogs = FSABcmDataProvider.loadTemplateCatalog(modelId,filter,params) ;
        for (int i = 0; i < templateCatalogs.size(); i++) {
            log.append(templateCatalogs.get(i).toString()) ;
        }
    }

    /**
     * Fills the member entry with number-to-id pairs for one dimension, replacing its previous
     * rows; memname is left empty.
     */
    private void loadDimensionMemberNumberId(long dimId,String srcEntityName){
        IDataModel model = this.getModel();
        Map<String, String> numIdMap = FSABcmDataProvider.loadDimensionMemberNumberId(srcEntityName, dimId, null, false);
        Iterator<Map.Entry<String, String>> iterator = numIdMap.entrySet().iterator();
        // Cleared after the provider call, so a failing call leaves the old rows in place.
        model.deleteEntryData(DIMMENLIST);
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            int newRow = model.createNewEntryRow(DIMMENLIST);
            model.setValue("memnum",next.getKey(),newRow);
            model.setValue("memid",next.getValue(),newRow);
        }
    }


    /**
     * Looks up member maps for the selected dimension rows in one provider call. Numbers of rows
     * with diplaytype 1 go into the first array and all others into the second, along with the
     * module and view ids. Each returned map is then written into the member entry under its
     * dimension row. With no row selected, both arrays are empty and the loop writes nothing.
     */
    private void loadModuleDimensionMetas(Long modelId, Long viewId) {
        IDataModel model = this.getModel();

        EntryGrid dimListCtrl = this.getControl(DIMLIST);
        int[] selectRows = dimListCtrl.getSelectRows();
        DynamicObjectCollection dimList = model.getEntryEntity(DIMLIST);

        List<String> hierarchyNumbers = new LinkedList<String>();
        List<String> commonNumbers = new LinkedList<String>();
        for (int selectRow : selectRows) {
            DynamicObject dim = dimList.get(selectRow);
            if ("1".equals(dim.getString("diplaytype"))) {
                hierarchyNumbers.add(dim.getString(DIMNUMBER));
            } else {
                commonNumbers.add(dim.getString(DIMNUMBER));
            }
        }
        // Selected rows are split by display type into two number arrays. The result answers the
        // hierarchy dimensions first, so row i of that order is filled from the i-th map.
        int[] answerRows = IntStream.concat(
                Arrays.stream(selectRows).filter(r -> "1".equals(dimList.get(r).getString("diplaytype"))),
                Arrays.stream(selectRows).filter(r -> !"1".equals(dimList.get(r).getString("diplaytype")))).toArray();
        Map<String, OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem>[] dimMemberLookupMaps = FSABcmDataProvider.loadModuleDimensionMetas(modelId,hierarchyNumbers.toArray(new String[0]), commonNumbers.toArray(new String[0]), viewId,null).getDimMemberLookupMaps();
        // Loops over selectRows.length, so the provider is expected to return one map per
        // requested number.
        for (int i = 0; i < selectRows.length; i++) {
            Map<String, OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem> dimMemLookupMap = dimMemberLookupMaps[i];
            // Making the dimension row current scopes the member entry to it, so the delete only
            // clears that row's members.
            model.setEntryCurrentRowIndex(DIMLIST,answerRows[i]);
            model.deleteEntryData(DIMMENLIST);
            Iterator<Map.Entry<String, OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem>> iterator = dimMemLookupMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem> next = iterator.next();
                int newRow = model.createNewEntryRow(DIMMENLIST);
                // Every value array writes to the same member row, so when an entry holds several
                // arrays the last one's values remain.
                for (Object[] values : next.getValue().getValueArray(new Object[0])) {
                    // A three-element array is read as id, parent id and name; an array of any
                    // other length only supplies the name, from its first element.
                    if (values.length==3){
                        model.setValue("memnum",next.getKey(),newRow);
                        model.setValue("memname",values[2],newRow);
                        model.setValue("memid",values[0],newRow);
                        model.setValue("parentid",values[1],newRow);
                    }else {
                        model.setValue("memnum",next.getKey(),newRow);
                        model.setValue("memname",values[0],newRow);
                    }
                }
            }
        }
        // -1 clears the current dimension row after the loop.
        model.setEntryCurrentRowIndex(DIMLIST,-1);
    }


    /**
     * Fills the member entry with the numbers and names of members the current user may see,
     * replacing its previous rows. The primitive moduleId unboxes the caller's Long, so a missing
     * module fails before the provider is called.
     */
    private void loadCurrentUserVisiableEntities(long moduleId,Long dimId){
        IDataModel model = this.getModel();
        Map<String, String> numNameMap = FSABcmDataProvider.loadCurrentUserVisiableEntities(moduleId, dimId);
        Iterator<Map.Entry<String, String>> iterator = numNameMap.entrySet().iterator();
        model.deleteEntryData(DIMMENLIST);
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            int newRow = model.createNewEntryRow(DIMMENLIST);
            model.setValue("memnum",next.getKey(),newRow);
            model.setValue("memname",next.getValue(),newRow);
        }
    }

    /**
     * Same pattern as loadDimensionMemberNumberId, but writes member names instead of ids.
     */
    private void loadDimensionMemberNumberNames(long dimId,String srcEntityName){
        IDataModel model = this.getModel();
        Map<String, String> numNameMap = FSABcmDataProvider.loadDimensionMemberNumberNames(srcEntityName, dimId, null, false);
        Iterator<Map.Entry<String, String>> iterator = numNameMap.entrySet().iterator();
        model.deleteEntryData(DIMMENLIST);
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            int newRow = model.createNewEntryRow(DIMMENLIST);
            model.setValue("memnum",next.getKey(),newRow);
            model.setValue("memname",next.getValue(),newRow);
        }
    }

    /**
     * Logs the model number for the module id; because the parameter is primitive, a null module
     * id fails at the call.
     */
    private void getModelNumber(long modelId){
        String modelNumber = FSABcmDataProvider.getModelNumber(modelId);
        logAppend(modelNumber);
    }


    /**
     * Replaces both entries with one dimension row per entry of the provider's map, in the map's
     * iteration order. These rows supply the id, number and entity name that the member queries
     * read.
     */
    private void loadModuleAllDimensionMetas(Long modelId) {
        IDataModel model = this.getModel();
        model.deleteEntryData(DIMLIST);
        model.deleteEntryData(DIMMENLIST);
        Map<String, OlapServerDimemsionMetaInfo> infoMap = FSABcmDataProvider.loadModuleAllDimensionMetas(modelId);
        for (OlapServerDimemsionMetaInfo info : infoMap.values()) {
            int newRow = model.createNewEntryRow(DIMLIST);
            model.setValue(DIMID,info.getId(),newRow);
            model.setValue(DIMNAME,info.getName(),newRow);
            model.setValue(DIMNUMBER,info.getNumber(),newRow);
            model.setValue(DIMENTITYNAME,info.getDimEntityName(),newRow);
        }
    }

    /**
     * Loads one dimension by the number typed into param and shows it as the only dimension row,
     * with its member count. An empty number shows an error before anything is cleared.
     */
    private void loadModuleDimensionMeta(Long modelId, String dimNumber){
        IFormView view = this.getView();
        if (StringUtils.isEmpty(dimNumber)){
            view.showErrorNotification("请先填写对应的参数");
            return;
        }
        IDataModel model = this.getModel();
        // Both entries are cleared before the provider call, so a failed lookup leaves them empty.
        model.deleteEntryData(DIMLIST);
        model.deleteEntryData(DIMMENLIST);
        OlapServerDimemsionMetaInfo dimMeta = null;
        try {
            dimMeta = FSABcmDataProvider.loadModuleDimensionMeta(modelId,dimNumber);
        } catch (Exception e) {
            // A failure leaves dimMeta null, and that is reported by the check below.
            logAppend(Arrays.toString(e.getStackTrace()));
        }

        if (dimMeta==null){
            view.showErrorNotification("获取到的维度为null");
            return;
        }
        int newRow = model.createNewEntryRow(DIMLIST);
        model.setValue(DIMNAME,dimMeta.getName(),newRow);
        model.setValue(DIMNUMBER,dimMeta.getNumber(),newRow);
        model.setValue(DIMENTITYNAME,dimMeta.getDimEntityName(),newRow);
        // The id is stored as text, which query and loadDimensionMembers parse back with
        // Long.parseLong.
        model.setValue(DIMID,dimMeta.getId().toString(),newRow);
        model.setValue(MENBERACCOUNT,dimMeta.getDimMembers().size(),newRow);
    }

    /**
     * Shows scenario members under one fixed dimension row. The dimension entry is rebuilt with a
     * single row, and its name and number are set without a row index. The current index is then
     * pinned to 0, the only row. Each member then fills a new member row under it with number,
     * name, id, parent, long number, level and leaf flag.
     */
    private void loadScenaio(long modelId){
        Map<String, OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoMap = FSABcmDataProvider.loadScenaio(modelId);

        IDataModel model = this.getModel();
        Iterator<Map.Entry<String, OlapServerDimMemberMetaInfo>> iterator = olapServerDimMemberMetaInfoMap.entrySet().iterator();
        model.deleteEntryData(DIMLIST);
        model.createNewEntryRow(DIMLIST);
        model.setValue(DIMNAME,"情景");
        model.setValue(DIMNUMBER,"Scenario");
        model.setEntryCurrentRowIndex(DIMLIST,0);
        while (iterator.hasNext()) {
            int newEntryRow = model.createNewEntryRow(DIMMENLIST);
            Map.Entry<String, OlapServerDimMemberMetaInfo> next = iterator.next();
            OlapServerDimMemberMetaInfo value = next.getValue();
            model.setValue("memnum", value.getNumber(), newEntryRow);
            model.setValue("memname", value.getName(), newEntryRow);
            model.setValue("memid", value.getId(), newEntryRow);
            model.setValue("parentid", value.getParent(), newEntryRow);
            model.setValue("longnum", value.getLongNumber(), newEntryRow);
            model.setValue("level", value.getLevel(), newEntryRow);
            model.setValue("isleaf", value.isLeaf(), newEntryRow);
        }

    }

    /**
     * For each selected dimension row, makes that row current, clears its members and reloads them
     * from the provider. The call uses the module and view ids and the row's entity name and id.
     * The current row is cleared once all rows are done.
     */
    private void loadDimensionMembers(long modelId, Long viewId) {
        IDataModel model = this.getModel();

        EntryGrid dimListCtrl = this.getControl(DIMLIST);
        int[] selectRows = dimListCtrl.getSelectRows();
        DynamicObjectCollection dimList = model.getEntryEntity(DIMLIST);

        for (int selectRow : selectRows) {
            model.setEntryCurrentRowIndex(DIMLIST,selectRow);
            model.deleteEntryData(DIMMENLIST);
            String entityName = dimList.get(selectRow).getString(DIMENTITYNAME);
            // Unlike the entity name, the id is read through the model without a row index, after
            // the current row was set to selectRow; the field must hold numeric text.
            long dimId = Long.parseLong((String)model.getValue(DIMID));
            // The true flag and the null arguments are passed as they stand; only the map's values
            // are used and its keys are dropped.
            Collection<OlapServerDimMemberMetaInfo> members = FSABcmDataProvider.loadDimensionMembers(
                    modelId,
                    viewId,
                    entityName,
                    dimId,
                    null,
                    null,
                    true
                ,null).values();
            for (OlapServerDimMemberMetaInfo member : members) {
                int newRow = model.createNewEntryRow(DIMMENLIST);
                model.setValue("memnum", member.getNumber(), newRow);
                model.setValue("memname", member.getName(), newRow);
                model.setValue("memid", member.getId(), newRow);
                model.setValue("parentid", member.getParent(), newRow);
                model.setValue("longnum", member.getLongNumber(), newRow);
                model.setValue("level", member.getLevel(), newRow);
                model.setValue("isleaf", member.isLeaf(), newRow);
            }

        }
        model.setEntryCurrentRowIndex(DIMLIST,-1);

    }

    /**
     * Lists connection details for the module's cube as attribute rows in the connection entry,
     * using the model number looked up first as the cube name. The password row shows a fixed mask
     * when a password is set and stays empty otherwise, so the real value is never written to the
     * form.
     */
    private void getOlapConnectionInformation(long modelId) {
        IDataModel model = this.getModel();
        String cube = FSABcmDataProvider.getModelNumber(modelId);
        OlapConnectionInformation olapConnInfo = FSABcmDataProvider.getOlapConnectionInformation(cube,(Integer)null);

        model.deleteEntryData(CONN_LIST);

        int usernameRow = model.createNewEntryRow(CONN_LIST);
        model.setValue(OLAPATTRNAME,"username",usernameRow);
        model.setValue(OLAPATTRVALUE,olapConnInfo.getUsername(),usernameRow);

        int passwordRow = model.createNewEntryRow(CONN_LIST);
        model.setValue(OLAPATTRNAME,"password",passwordRow);
        model.setValue(OLAPATTRVALUE,olapConnInfo.getPassword() == null ? null : "******",passwordRow);

        int addressRow = model.createNewEntryRow(CONN_LIST);
        model.setValue(OLAPATTRNAME,"address",addressRow);
        model.setValue(OLAPATTRVALUE,olapConnInfo.getAddress(),addressRow);

        int connectSerialRow = model.createNewEntryRow(CONN_LIST);
        model.setValue(OLAPATTRNAME,"connect serial",connectSerialRow);
        model.setValue(OLAPATTRVALUE,olapConnInfo.getConnectSerial(),connectSerialRow);

    }

    /**
     * Starts a fresh log headed by the request and trace ids of the current request, which
     * discards output from earlier queries.
     */
    private void logInit(){
        log = new StringBuilder();
        RequestContext requestContext = RequestContext.get();
        log.append("request id: ").append(requestContext.getRequestId()).append('\n');
        log.append("trace id: ").append(requestContext.getTraceId()).append('\n');
    }

    /**
     * Each entry ends with a newline. Loaders that call log.append directly add none, so their
     * text runs on into the next entry.
     */
    private void logAppend(String str){
        log.append(str).append('\n');
    }
}
