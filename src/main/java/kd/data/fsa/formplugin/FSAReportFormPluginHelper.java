package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.utils.IDataFileServiceUtil;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.disf.utils.ZipStreamHelper;
import kd.data.fsa.cacheservice.FSADataCacheMgr;
import kd.data.fsa.model.FSAConfigModel;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSAJSONUtils;
import kd.data.fsa.utils.FSAPreviewDataHelper;

import org.apache.commons.io.FilenameUtils;

/**
 * @Description 实时取数Helper类
 */
public class FSAReportFormPluginHelper {

    /**
     * Used by the export cleanup and by safeClose to log failures when closing streams and to log
     * the deletion of the temporary files.
     */
    private static final Log logger = LogFactory.getLog(FSAReportFormPluginHelper.class);

    /**
     * Runs once when the form's data is created. It stops with a tip if the sync parameter record,
     * the target entity or the data collection is missing. Otherwise it fills the page cache keys
     * that verifyQuery, click, openSelectMemberF7, batchWriteDataToFile and execScript read later.
     * For a bcmParamSource sync parameter it also builds the filter grid: one version row, then
     * one row per dimension.
     */
    public static void afterCreateNewData(IFormView view, IDataModel model) {
        FormShowParameter fsp = view.getFormShowParameter();
        // The custom param is cast straight to Long, so the caller must pass the sync parameter id
        // as a Long and not as a string.
        Long syncParamId = (Long) fsp.getCustomParam("rptdatasyncparam");
        DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");

        if (syncParam == null) {
            view.showTipNotification(ResManager.loadKDString("同步参数记录不存在", "FSAReportDataViewPlugin_8",
                    "data-fsa-formplugin"));
            return;
        }

        // This is the target entity number; verifyQuery and execScript read the same custom param
        // again when they query or export.
        String entityName = (String) fsp.getCustomParam("number");
        // 检查数据源实体是否存在
        if (!MetadataDao.checkNumber(entityName)) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("无法找到数据源实体对象[%s]", "FSAReportDataViewPlugin_0", "data-fsa-formplugin"),
                    entityName));
            return;
        }

        // 获取数据集合
        DynamicObject dataCol = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(syncParam.getLong("datacollection_id")),
                "fsa_data_collection");
        // The data collection comes from the sync parameter's datacollection_id field. Its
        // dimension set and its source-number map decide which entity fields count as dimensions
        // and how each one maps to its source dimension.
        if (dataCol == null) {
            view.showTipNotification(ResManager.loadKDString("数据集合记录不存在", "FSAReportDataViewPlugin_9",
                    "data-fsa-formplugin"));
            return;
        }

        // 获取维度信息
        Set<String> dimensionNumberSet = FSAPreviewDataHelper.getDimensionSetFromDataCol(dataCol);
        // 获取维度的来源编码Map
        Map<String, String> dimensionSourceNumberMap = FSAPreviewDataHelper.getDimensionSourceNumberMap(dataCol);

        // 维度的来源编码列表
        List<String> dimensionSourceNumberList = new LinkedList<>();
        // 目标实体字段信息<字段编码,<字段名称,字段数据类型>>
        LinkedHashMap<String, String[]> columnMap = new LinkedHashMap<>();
        // Each builder gets a leading comma before every field, and substring(1) later drops the
        // first one, so ',org,amount' is stored as 'org,amount'.
        StringBuilder selectFieldsBuilder = new StringBuilder();
        StringBuilder selectFieldsNameBuilder = new StringBuilder();
        StringBuilder dimensionsBuilder = new StringBuilder();
        // dimensions and dimensionArr stay null when no entity field is a dimension, and that
        // skips the filter grid setup further down.
        String dimensions = null;
        String[] dimensionArr = null;
        // Fields are taken in the entity's property order. That order becomes the CSV column
        // order, the header order and the insertion order of columnMap.
        DataEntityPropertyCollection entityProperties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        for (IDataEntityProperty prop : entityProperties) {
            String entityCol = prop.getName();
            // 排除id,数据状态,来源类型
            if (!"id".equalsIgnoreCase(entityCol) && !"del".equalsIgnoreCase(entityCol) &&
                    !"datasourcetype".equalsIgnoreCase(entityCol)) {
                // Dimension membership is checked with the lower-cased field name, so the
                // dimension set and the source-number map must hold lower-case keys. The
                // source-number list grows in the same order as the dimension fields.
                if (dimensionNumberSet.contains(entityCol.toLowerCase())) {
                    dimensionsBuilder.append(',').append(entityCol);
                    dimensionSourceNumberList.add(dimensionSourceNumberMap.get(entityCol.toLowerCase()));
                }
                String displayName = prop.getDisplayName().toString();
                // Each kept column maps to {display name, data type code}. The LinkedHashMap keeps
                // the field order, which later reaches the report as sort info.
                String[] nameAndType = {displayName, IDataValueUtil.getDataType(prop).getCodeString()};
                columnMap.put(entityCol, nameAndType);
                selectFieldsBuilder.append(',').append(entityCol);
                selectFieldsNameBuilder.append(',').append(displayName);
            }
        }

        // 维度实体和来源编码的映射
        IPageCache pageCache = view.getPageCache();
        // Page cache values are strings, so maps go in as JSON and the later handlers parse them
        // back with fastjson TypeReferences.
        pageCache.put("dimensionSourceNumberMap", FSAJSONUtils.toJsonString(dimensionSourceNumberMap));
        // 目标实体的字段信息
        pageCache.put("columnMap", FSAJSONUtils.toJsonString(columnMap));
        // 目标实体的所有字段编码
        if (selectFieldsBuilder.length() > 0) {
            // Set only when at least one field survived the id, del and datasourcetype exclusions.
            // verifyQuery and execScript return early when this key is missing.
            pageCache.put("selectFields", selectFieldsBuilder.substring(1));
        }
        // 目标实体的所有字段名称
        if (selectFieldsNameBuilder.length() > 0) {
            pageCache.put("selectFieldsName", selectFieldsNameBuilder.substring(1));
        }
        // 维度的所有编码
        if (dimensionsBuilder.length() > 0) {
            // For example, ',org,account' becomes 'org,account', which is cached and split into
            // two dimension numbers for the grid rows.
            dimensions = dimensionsBuilder.substring(1);
            dimensionArr = dimensions.split(",");
            pageCache.put("dimensions", dimensions);
        }

        // 过滤版本
        List<Long> enableVersionList = new ArrayList<>(1);
        // With onlyViewAppointVersion present, exactly that one version is used, and the disable
        // and latest-version params are ignored. The value is parsed through its string form, so
        // both a Long and a numeric string work.
        Object onlyViewAppointVersion = fsp.getCustomParam("onlyViewAppointVersion");
        if (onlyViewAppointVersion != null) { // 指定同步记录id查看时
            Long version = Long.valueOf(String.valueOf(onlyViewAppointVersion));
            enableVersionList.add(version);
        } else {
            Object disableVersionObj = fsp.getCustomParam("disable_versions");
            // The cast means use_latest_version must be a Boolean or absent; it is passed on
            // unchanged to getEnableVersion.
            Boolean useLatestVersion = (Boolean) fsp.getCustomParam("use_latest_version");
            // 设置版本过滤条件
            Set<Long> disableVersionSet = null;
            // Disabled versions are read only when the param arrives as a JSONArray; any other
            // type leaves the set null for getEnableVersion.
            if (disableVersionObj instanceof JSONArray) {
                disableVersionSet = new HashSet<>(10);
                JSONArray disableVersionArr = (JSONArray) disableVersionObj;
                for (Object obj : disableVersionArr) {
                    // Each element is cast to Long, so the array has to hold Long values for this
                    // loop to succeed.
                    disableVersionSet.add((Long) obj);
                }
            }
            // The list returned here replaces the empty one, so its size and contents come
            // entirely from FSADataversionUtils.
            enableVersionList = FSADataversionUtils.getEnableVersion(syncParamId, disableVersionSet, useLatestVersion);
        }

        StringBuilder versionsBuilder = new StringBuilder();
        if (!enableVersionList.isEmpty()) {
            enableVersionList.forEach(v -> versionsBuilder.append(',').append(v));
        }
        // versions is the text shown in the version row. For example, [101, 102] gives '101,102';
        // an empty list gives null.
        String versions = (versionsBuilder.length() > 0) ? versionsBuilder.substring(1) : null;
        // The JSON form, such as '[101,102]', is what verifyQuery and execScript parse as the
        // version list when the grid has no rows.
        String enableVersionListJson = FSAJSONUtils.toJsonString(enableVersionList);
        // 有效的版本数据
        pageCache.put("enableVersion", enableVersionListJson);
        // 维度配置明细界面赋值
        String dataSrcType = syncParam.getString("datasrctype");
        // Only bcmParamSource builds the filter grid, and fileParamSource hides it; any other
        // source type leaves the grid as the form defines it.
        if ("bcmParamSource".equalsIgnoreCase(dataSrcType)) {
            // Called before the grid is built and even when no rows follow, because it also caches
            // memberIdMap for the member picker.
            Map<String, String[]> memberFilterMap = defaultQueryFilter(view, syncParam);
            if (StringUtils.isNotEmpty(dimensions)) {
                if (dimensionArr != null) {
                    // beginInit and endInit bracket the row setup, and updateView afterwards
                    // pushes the finished filterentry grid to the client.
                    model.beginInit();
                    int firstRow = model.createNewEntryRow("filterentry");
                    // The version row is always created first. Its index is cached as versionIndex
                    // so the version callback and the queries can find it; afterDoOperation
                    // updates it when rows are moved.
                    pageCache.put("versionIndex", String.valueOf(firstRow));
                    // entityProperties.get is used for the display name, so the entity must have a
                    // property named version.
                    model.setValue("dimension_name", entityProperties.get("version").getDisplayName(), firstRow);
                    model.setValue("dimension_number", "version", firstRow);
                    model.setValue("membername_filter", versions, firstRow);
                    // The number column of the version row holds the JSON list, and verifyQuery
                    // and execScript parse it as the chosen versions.
                    model.setValue("membernumber_filter", enableVersionListJson, firstRow);
                    // Locks the dimension name cell, so only the member filter columns of the row
                    // can be edited.
                    view.setEnable(Boolean.FALSE, firstRow, new String[]{"dimension_name"});
                    // One row per dimension follows, in entity field order, each starting with its
                    // dimension name and number.
                    for (String dimensionNumber : dimensionArr) {
                        int currentRow = model.createNewEntryRow("filterentry");
                        model.setValue("dimension_name", entityProperties.get(dimensionNumber).getDisplayName(), currentRow);
                        model.setValue("dimension_number", dimensionNumber, currentRow);
                        if (!memberFilterMap.isEmpty()) {
                            // Defaults are matched through the source number: the lower-cased
                            // dimension number gives its source number, and that keys
                            // memberFilterMap, which defaultQueryFilter built from olddimnumber.
                            String dimensionSourceNumber = dimensionSourceNumberMap.get(dimensionNumber.toLowerCase());
                            String[] memberInfo = memberFilterMap.get(dimensionSourceNumber);
                            // A two-element array holds {comma-joined names, comma-joined
                            // numbers}. Any other shape leaves the row without a default filter.
                            if (memberInfo != null && 2 == memberInfo.length) {
                                model.setValue("membername_filter", memberInfo[0], currentRow);
                                model.setValue("membernumber_filter", memberInfo[1], currentRow);
                            }
                        }
                        view.setEnable(Boolean.FALSE, currentRow, new String[]{"dimension_name"});
                    }
                    model.endInit();
                    view.updateView("filterentry");

                    // 目标实体维度成员F7界面参数赋值: moduleId,OrgView
                    Map<String, Object> paramSrcTagMap = FSADataCollectionHelper.getSrcParamFromCol(dataCol);
                    if (paramSrcTagMap != null && !paramSrcTagMap.isEmpty()) {
                        Object moduleId = paramSrcTagMap.get("moduleId");
                        Object orgViewId = paramSrcTagMap.get("OrgView");
                        // String.valueOf turns a missing id into the text 'null', and
                        // openSelectMemberF7 maps that text back to a null id.
                        pageCache.put("moduleId", String.valueOf(moduleId));
                        pageCache.put("OrgView", String.valueOf(orgViewId));

                        Map<String, Object> viewAndModuleMap = new HashMap<>(2);
                        viewAndModuleMap.put("organizationViewId", orgViewId);
                        viewAndModuleMap.put("moduleId", moduleId);
                        // Number-to-name maps per source number are cached for the export, where
                        // batchWriteDataToFile writes member names in place of member numbers.
                        Map<String, Map<String, String>> numberMappingNameMap = FSAPreviewDataHelper.numberMappingNameMap(viewAndModuleMap, dimensionSourceNumberList.toArray(new String[0]));
                        pageCache.put("dimMembersMap", FSAJSONUtils.toJsonString(numberMappingNameMap));
                    }
                }
            }
            String dataVersionSourceType = (String) fsp.getCustomParam("datasourcetype");
            // When the datasourcetype custom param is '1', the whole filter grid is read-only, so
            // the default filters cannot be changed.
            if ("1".equals(dataVersionSourceType)) {
                view.setEnable(Boolean.FALSE, new String[]{"filterentry"});
            }
        } else if ("fileParamSource".equalsIgnoreCase(dataSrcType)) {
            // File-sourced data gets no dimension filter grid, and so no versionIndex or dimension
            // rows are cached for it.
            view.setVisible(Boolean.FALSE, new String[]{"filterentry"});
        }
    }

    /**
     * Applies the result of a closed picker to the filterentry grid. The action id is the one
     * given to the CloseCallBack: 'version' from click, and fsa_mulmemberf7base from
     * openSelectMemberF7.
     */
    public static void closedCallBack(IFormView view, IDataModel model, String actionId, Object returnData) {
        switch (actionId) {
            // 维度成员的框
            case "fsa_mulmemberf7base":
                // The member picker result is used only when it is a HashSet of member meta infos;
                // any other return value leaves the row unchanged.
                if (returnData instanceof HashSet) {
                    // Writes into the current grid row, found the same way click found the row
                    // when it opened the picker.
                    int rowIndex = model.getEntryCurrentRowIndex("filterentry");
                    StringBuilder memberNameBuilder = new StringBuilder();
                    StringBuilder memberNumberBuilder = new StringBuilder();
                    HashSet<OlapServerDimMemberMetaInfo> dimMemberSet = (HashSet) returnData;
                    for (OlapServerDimMemberMetaInfo memberMetaInfo : dimMemberSet) {
                        memberNameBuilder.append(',').append(memberMetaInfo.getName());
                        memberNumberBuilder.append(',').append(memberMetaInfo.getNumber());
                    }
                    // Names and numbers are joined in a single pass over the set, so the two
                    // strings stay aligned position by position.
                    model.setValue("membername_filter", memberNameBuilder.substring(1), rowIndex);
                    model.setValue("membernumber_filter", memberNumberBuilder.substring(1), rowIndex);
                }
                break;
            case "version":
                // The version picker returns a JSON list of version ids as a string; an empty
                // result leaves the version row unchanged.
                String chooseVersionStr = (String) returnData;
                if (StringUtils.isNotEmpty(chooseVersionStr)) {
                    StringBuilder versionBuilder = new StringBuilder();
                    List<Long> versionList = JSONObject.parseObject(chooseVersionStr, new TypeReference<List<Long>>() {
                    });
                    for (Object obj : versionList) {
                        versionBuilder.append(',').append(obj);
                    }
                    // versionIndex is cached by afterCreateNewData and kept current by
                    // afterDoOperation, so the result lands on the version row even after rows
                    // were moved.
                    int versionIndex = Integer.parseInt(view.getPageCache().get("versionIndex"));
                    // For example, '[101,102]' shows '101,102' as the name text and keeps the JSON
                    // itself as the number value that the queries parse.
                    model.setValue("membername_filter", versionBuilder.length() > 0 ? versionBuilder.substring(1) : null, versionIndex);
                    model.setValue("membernumber_filter", chooseVersionStr, versionIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to edits of the paging fields and of a member filter. Paging changes invoke the
     * refresh operation; a filter change drops the cached row count.
     */
    public static void propertyChanged(IFormView view, IDataModel model, String key) {
        switch (key) {
            case "pagerows": // 每页显示条目数量
                view.invokeOperation("refresh");
                break;
            case "pageindex":
                // totalrows holds the count that updatePageParam last wrote; pagerows is stored as
                // a string and parsed here.
                int totalRows = (int) model.getValue("totalrows");
                int pageIndex = (int) model.getValue("pageindex");
                int pageRows = Integer.parseInt((String) model.getValue("pagerows"));
                // This is the page count rounded up. 45 rows at 20 per page gives 3; 40 gives 2.
                // Zero rows gives 1 page, as in updatePageParam.
                int pageCount = Math.max(1, totalRows % pageRows != 0 ? (totalRows / pageRows) + 1 : (totalRows / pageRows));
                // Out-of-range pages are clamped before the refresh; for example, page 5 of 3
                // becomes 3, and page 0 becomes 1.
                if (pageIndex > pageCount) {
                    model.setValue("pageindex", pageCount);
                } else if (pageIndex < 1) {
                    model.setValue("pageindex", 1);
                }
                view.invokeOperation("refresh");
                break;
            case "membername_filter": // 维度成员查询条件
                IPageCache pageCache = view.getPageCache();
                int rowIndex = model.getEntryCurrentRowIndex("filterentry");
                String nameFilter = (String) model.getValue("membername_filter", rowIndex);
                // Clearing the name text also clears the numbers, so queryFilter stops filtering
                // on that dimension.
                if (StringUtils.isEmpty(nameFilter)) {
                    model.setValue("membernumber_filter", null, rowIndex);
                }
                // Removing the cached count makes verifyQuery count the rows again under the new
                // filter, instead of reusing the old total.
                pageCache.remove("totalrows");
                break;
            default:
                break;
        }
    }

    /**
     * Handles the paging buttons, the member filter field, reset and query. Each paging button
     * sets pageindex and then enables or disables the buttons around the new page.
     */
    public static void click(AbstractFormPlugin formPlugin, IFormView view, IDataModel model, String key) {
        int totalRows = (int) model.getValue("totalrows");
        int pageIndex = (int) model.getValue("pageindex");
        int pageRows = Integer.parseInt((String) model.getValue("pagerows"));
        // This is the same rounded-up page count as in propertyChanged, but without the floor of
        // 1. For example, 45 rows at 20 per page give 3 pages, and zero rows give 0 here.
        int pageCount = totalRows % pageRows != 0 ? (totalRows / pageRows) + 1 : (totalRows / pageRows);
        switch (key) {
            case "firstpage": //首页
                model.setValue("pageindex", 1);
                view.setEnable(Boolean.FALSE, new String[]{"firstpage", "previouspage"});
                view.setEnable(Boolean.valueOf(pageCount > 1), new String[]{"nextpage", "lastpage"});
                break;
            case "previouspage": //上页
                // Previous never goes below page 1, and next stops at pageCount. The button states
                // are taken from the new index, not the old one.
                int previousPageIndex = pageIndex > 1 ? pageIndex - 1 : 1;
                model.setValue("pageindex", previousPageIndex);
                view.setEnable(Boolean.valueOf(previousPageIndex != 1), new String[]{"firstpage", "previouspage"});
                view.setEnable(Boolean.valueOf(previousPageIndex < pageCount), new String[]{"nextpage", "lastpage"});
                break;
            case "nextpage": //下页
                int nextPageIndex = pageIndex >= pageCount ? pageCount : pageIndex + 1;
                model.setValue("pageindex", nextPageIndex);
                view.setEnable(Boolean.valueOf(nextPageIndex > 1), new String[]{"firstpage", "previouspage"});
                view.setEnable(Boolean.valueOf(nextPageIndex < pageCount), new String[]{"nextpage", "lastpage"});
                break;
            case "lastpage": //尾页
                model.setValue("pageindex", pageCount);
                view.setEnable(Boolean.valueOf(pageCount > 1), new String[]{"firstpage", "previouspage"});
                view.setEnable(Boolean.FALSE, new String[]{"nextpage", "lastpage"});
                break;
            case "membername_filter": // 维度成员查询条件
                int rowIndex = model.getEntryCurrentRowIndex("filterentry");
                String dimNumber = (String) model.getValue("dimension_number", rowIndex);
                // The version row opens the version filter form with the enabled version list;
                // every other row opens the member picker for its dimension.
                if ("version".equalsIgnoreCase(dimNumber)) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("fsa_versionfilter");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    String enableVersionJson = view.getPageCache().get("enableVersion");
                    parameter.setCustomParam("enableVersion", enableVersionJson);
                    // The 'version' action id sends the picker result to the version branch of
                    // closedCallBack.
                    parameter.setCloseCallBack(new CloseCallBack(formPlugin, "version"));
                    view.showForm(parameter);
                } else {
                    String dimensionSourceNumberMapJson = view.getPageCache().get("dimensionSourceNumberMap");
                    Map<String, String> dimensionSourceNumberMap = JSONObject.parseObject(dimensionSourceNumberMapJson,
                            new TypeReference<Map<String, String>>() {
                            });
                    // If the cached map is missing or empty, or the dimension has no source
                    // number, no picker opens.
                    if (dimensionSourceNumberMap != null && !dimensionSourceNumberMap.isEmpty()) {
                        // The map is keyed by lower-case dimension numbers.
                        String sourceNumber = dimensionSourceNumberMap.get(dimNumber.toLowerCase());
                        if (StringUtils.isNotEmpty(sourceNumber)) {
                            String dimName = (String) model.getValue("dimension_name", rowIndex);
                            openSelectMemberF7(formPlugin, view, dimName, sourceNumber);
                        }
                    }
                }
                break;
            case "reset": // 重置
                // Clears both filter columns on every row, including the version row, so the
                // chosen versions are cleared as well.
                cleanQueryFilter(model);
                break;
            case "query": // 查询
                view.invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the multi-member picker for one source dimension. The picker is scoped by the cached
     * module and org view ids and by the member ids that defaultQueryFilter stored.
     */
    public static void openSelectMemberF7(AbstractFormPlugin formPlugin, IFormView view, String dimName, String dimNumber) {
        IPageCache pageCache = view.getPageCache();
        String moduleIdStr = pageCache.get("moduleId");
        String viewIdStr = pageCache.get("OrgView");
        // The literal text 'null' comes from String.valueOf of a missing id in afterCreateNewData,
        // and it is turned back into a null id here.
        Long moduleId = ("null".equalsIgnoreCase(moduleIdStr)) ? null : IDataValueUtil.getLong(moduleIdStr);
        Long viewId = ("null".equalsIgnoreCase(viewIdStr)) ? null : IDataValueUtil.getLong(viewIdStr);
        Set<Long> memberIdSet = null;
        String memberIdMapCache = pageCache.get("memberIdMap");
        if (StringUtils.isNotEmpty(memberIdMapCache)) {
            Map<String, Set<Long>> memberIdMap = JSON.parseObject(memberIdMapCache, new TypeReference<Map<String, Set<Long>>>() {
            });
            if (memberIdMap != null && !memberIdMap.isEmpty()) {
                // memberIdMap is keyed by the lower-cased olddimnumber, matched here against the
                // lower-cased source number that click passes in.
                memberIdSet = memberIdMap.get(dimNumber.toLowerCase());
            }
        }
        // With no cached ids for this dimension, memberIdSet stays null and is passed as null.
        FSAMultipleMemberF7BasePlugin.openF7(formPlugin, dimName, moduleId, dimNumber, viewId, "fsa_mulmemberf7base", Boolean.FALSE, "id", memberIdSet);
    }

    /**
     * Reads the sync parameter's member filters for each dimension and returns them keyed by
     * olddimnumber as {names, numbers}, each comma-joined. As a side effect it caches the member
     * ids per lower-cased dimension number under memberIdMap.
     */
    public static Map<String, String[]> defaultQueryFilter(IFormView view, DynamicObject syncParam) {
        // 默认成员过滤条件假如有多个成员过滤条件, 以英文逗号隔开
        Map<String, String[]> defaultQueryMap = new HashMap<>(16);
        // 维度成员设正查询条件
        DynamicObjectCollection dimEntryCol = syncParam.getDynamicObjectCollection("dimentry");
        if (dimEntryCol != null && !dimEntryCol.isEmpty()) {
            // 维度成员id缓存参数
            Map<String, Set<Long>> memberIdMap = new HashMap<>(16);
            for (DynamicObject dimObj : dimEntryCol) {
                Set<Long> memberIdSet = new HashSet<>(16);
                String[] memberFilterInfo = new String[2];
                DynamicObjectCollection dimFilterEntryCol = dimObj.getDynamicObjectCollection("dimfilterentry");
                // Dimensions without filter entries are left out of both maps, so their grid rows
                // start with no default filter.
                if (dimFilterEntryCol != null && !dimFilterEntryCol.isEmpty()) {
                    StringBuilder memberNameBuilder = new StringBuilder();
                    StringBuilder memberNumberBuilder = new StringBuilder();
                    for (DynamicObject dimFilterObj : dimFilterEntryCol) {
                        memberIdSet.add(dimFilterObj.getLong("memberid"));
                        memberNameBuilder.append(',').append(dimFilterObj.getString("membername"));
                        memberNumberBuilder.append(',').append(dimFilterObj.getString("membernumber"));
                    }
                    // For example, members named A and B with numbers a1 and b1 give {'A,B',
                    // 'a1,b1'}.
                    memberFilterInfo[0] = memberNameBuilder.substring(1);
                    memberFilterInfo[1] = memberNumberBuilder.substring(1);
                    String dimNumber = dimObj.getString("olddimnumber");
                    defaultQueryMap.put(dimNumber, memberFilterInfo);
                    // The returned map keeps the original case of the key, while memberIdMap uses
                    // the lower-cased key that openSelectMemberF7 looks up.
                    memberIdMap.put(dimNumber.toLowerCase(), memberIdSet);
                }
            }
            // Written only when dimentry has rows; otherwise any memberIdMap already in the page
            // cache stays as it was.
            view.getPageCache().put("memberIdMap", FSAJSONUtils.toJsonString(memberIdMap));
        }
        return defaultQueryMap;
    }

    /**
     * Builds the report query from the cached setup and the filter grid, updates the paging
     * fields, and fills queryParam. It returns false, and leaves queryParam unset, when setup data
     * is missing or when the raw count is too large for de-duplication.
     */
    @SuppressWarnings("unchecked")
    public static boolean verifyQuery(IFormView view, IDataModel model, ReportQueryParam queryParam) {
        // 获取目标实体
        FormShowParameter fsp = view.getFormShowParameter();
        String entityName = (String) fsp.getCustomParam("number");
        IPageCache pageCache = view.getPageCache();
        String dimensions = pageCache.get("dimensions");
        String selectFields = pageCache.get("selectFields");
        String columnMapJson = pageCache.get("columnMap");
        // Any missing entry stops the query; for example, an entity with no dimension fields never
        // caches dimensions.
        if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(dimensions) || StringUtils.isEmpty(selectFields) || StringUtils.isEmpty(columnMapJson)) {
            return false;
        }

        LinkedHashMap<String, String[]> columnMap = JSONObject.parseObject(columnMapJson,
                new TypeReference<LinkedHashMap<String, String[]>>() {
                });

        // sortColumnMap lists columns in grid row order, with version first by default, then the
        // remaining entity columns; moving grid rows therefore changes the column order.
        LinkedHashMap<String, String[]> sortColumnMap = null;
        List<String> dimensionNumberList = new ArrayList<>();
        if (columnMap != null && !columnMap.isEmpty()) {
            sortColumnMap = new LinkedHashMap<>(columnMap.size());
            // The de-duplication key uses the grid's dimension rows without version; when the grid
            // is empty, the cached dimension list is used instead.
            int totalRows = model.getEntryRowCount("filterentry");
            if (totalRows > 0) {
                for (int i = 0; i < totalRows; i++) {
                    String dimensionNumber = (String) model.getValue("dimension_number", i);
                    sortColumnMap.put(dimensionNumber, columnMap.get(dimensionNumber));
                    if (!"version".equalsIgnoreCase(dimensionNumber)) {
                        dimensionNumberList.add(dimensionNumber);
                    }
                }
            } else {
                String[] dimensionArr = dimensions.split(",");
                dimensionNumberList.addAll(Arrays.asList(dimensionArr));
            }

            if (!sortColumnMap.isEmpty()) {
                for (Map.Entry<String, String[]> entry : columnMap.entrySet()) {
                    String key = entry.getKey();
                    // computeIfAbsent keeps the grid-ordered entries and appends the rest. For
                    // example, grid [version, org] over columns [amount, org, version] gives
                    // [version, org, amount].
                    sortColumnMap.computeIfAbsent(key, k -> entry.getValue());
                }
            }
        }

        String chooseVersionStr = null;
        // The chosen versions are kept as a JSON list in the number column of the version row that
        // versionIndex points to.
        String versionIndexStr = pageCache.get("versionIndex");
        if (StringUtils.isNotEmpty(versionIndexStr)) {
            int versionIndex = Integer.parseInt(versionIndexStr);
            chooseVersionStr = (String) model.getValue("membernumber_filter", versionIndex);
        }

        String enableVersionJson = pageCache.get("enableVersion");
        int entryRowCount = model.getEntryRowCount("filterentry");
        // With grid rows present, the version row's JSON decides the versions; only an empty grid
        // falls back to the enabled list in the cache.
        List<Long> enableVersion = JSONObject.parseObject(
                (entryRowCount > 0) ? chooseVersionStr : enableVersionJson,
                new TypeReference<List<Long>>() {
                });
        // 是否去重
        boolean removeDuplicateData = (enableVersion != null) && (1 < enableVersion.size());
        // 设置查询条件
        QFilter filter = new QFilter("del", "in", new Long[]{0L, 2L}).and(new QFilter("version", "in", enableVersion));
        // Member filters from the grid are ANDed onto the base filter, which matches del in (0, 2)
        // and the chosen versions.
        QFilter condition = queryFilter(model);
        if (condition != null) {
            filter.and(condition);
        }

        // An explicit datasourcetype param decides the filter. Otherwise, unless alldata is true,
        // only rows whose datasourcetype is a blank or '0' match.
        String dataVersionSourceType = (String) fsp.getCustomParam("datasourcetype");
        if (dataVersionSourceType != null) {
            filter.and(new QFilter("datasourcetype", "=", dataVersionSourceType));
        } else {
            Boolean checkAllSourceType = (Boolean) fsp.getCustomParam("alldata");
            if (checkAllSourceType == null || !checkAllSourceType) {
                filter.and(new QFilter("datasourcetype", "in", Arrays.asList(" ", "0")));
            }
        }

        // 执行查询取数
        boolean executeQuery = true;
        String dataRowsStr = pageCache.get("totalrows");
        int dataRows;
        // The count of a query that runs is cached in "totalrows" and reused until a
        // membername_filter change removes it. For example, 600000 raw rows with two versions
        // stops with a tip, every time. 300000 raw rows are recounted by distinct dimension key.
        if (StringUtils.isEmpty(dataRowsStr)) {
            // The first count covers the raw matching rows, duplicates across versions included.
            dataRows = getRows(entityName, filter);
            if (removeDuplicateData) {
                if (dataRows > 500000) {
                    executeQuery = false;
                    view.showTipNotification(ResManager.loadKDString("数据量较大，请您减小查询范围", "FSAReportDataViewPlugin_1",
                            "data-fsa-formplugin"));
                } else {
                    // Below 500000 raw rows, the total becomes the number of distinct dimension
                    // value combinations, the same key batchWriteDataToFile uses to de-duplicate
                    // the export.
                    dataRows = getRows(entityName, filter, dimensions);
                }
            }
            if (executeQuery) {
                pageCache.put("totalrows", String.valueOf(dataRows));
            }
        } else {
            // A cached count skips both count queries, even if paging or versions changed since it
            // was stored.
            dataRows = Integer.parseInt(dataRowsStr);
        }

        if (executeQuery) {
            // 更新控件参数
            int pageIndex = (int) model.getValue("pageindex");
            String pageRowsStr = (String) model.getValue("pagerows");
            // updatePageParam may lower pageindex when it is beyond the page count, so the value
            // is read again afterwards.
            updatePageParam(view, model, pageIndex, Integer.parseInt(pageRowsStr), dataRows);
            pageIndex = (int) model.getValue("pageindex");
            // 参数包装
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("entityName", entityName);
            // rowKeyFieldNames is the JSON list of dimension fields used as the de-duplication
            // key, version excluded.
            paramMap.put("rowKeyFieldNames", FSAJSONUtils.toJsonString(dimensionNumberList));
            paramMap.put("selectFields", selectFields);
            paramMap.put("pageindex", String.valueOf(pageIndex));
            paramMap.put("pagerows", pageRowsStr);
            paramMap.put("removeDuplicateData", String.valueOf(removeDuplicateData));
            paramMap.put("dimMembersMap", pageCache.get("dimMembersMap"));
            paramMap.put("dimensionSourceNumberMap", pageCache.get("dimensionSourceNumberMap"));
            // 筛选条件
            FilterInfo filterInfo = new FilterInfo();
            filterInfo.setQFilters(Collections.singletonList(filter));
            // 设置查询参数
            queryParam.setFilter(filterInfo);
            // Paging and lookup settings travel as JSON in the sort source of the query param, and
            // the column map goes as JSON in its sort info.
            queryParam.setSortSource(FSAJSONUtils.toJsonString(paramMap));
            // The grid-ordered column map is preferred; the entity-ordered map is used when it was
            // never built or is empty.
            queryParam.setSortInfo(FSAJSONUtils.toJsonString((sortColumnMap != null && !sortColumnMap.isEmpty()) ? sortColumnMap : columnMap));
        }
        return executeQuery;
    }

    /**
     * Turns each non-version grid row that has member numbers into a 'field in numbers' condition
     * and ANDs them together. For example, org with 'a1,b1' gives org in [a1, b1]. It returns null
     * when no row filters anything, and the callers then skip it.
     */
    public static QFilter queryFilter(IDataModel model) {
        int totalRows = model.getEntryRowCount("filterentry");
        QFilter queryFilter = null;
        for (int i = 0; i < totalRows; i++) {
            String dimensionNumber = (String) model.getValue("dimension_number", i);
            String dimMemberNumber = (String) model.getValue("membernumber_filter", i);
            if (!"version".equalsIgnoreCase(dimensionNumber) && StringUtils.isNotEmpty(dimMemberNumber)) {
                List<String> memberNumberList = Arrays.asList(dimMemberNumber.split(","));
                if (queryFilter == null) {
                    queryFilter = new QFilter(dimensionNumber, "in", memberNumberList);
                } else {
                    queryFilter.and(dimensionNumber, "in", memberNumberList);
                }
            }
        }
        return queryFilter;
    }

    /**
     * Counts the raw rows that match the filter with one count(*) query, and returns 0 when the
     * query gives back no rows.
     */
    public static int getRows(String entityName, QFilter filter) {
        DynamicObjectCollection rowCol = QueryServiceHelper.query("FSAReportDataHelper.getRows", entityName,
                "count(*) as num", filter.toArray(), null);
        if (rowCol != null && rowCol.size() > 0) {
            // The count is read through toString and parseInt, whatever numeric type the query
            // returns for num.
            return Integer.parseInt(rowCol.get(0).get("num").toString());
        }
        return 0;
    }

    /**
     * 获取查询时的数据行数
     *
     * @param entityName 目标实体
     * @param filter     查询过滤器
     * @param dimensions 维度字段
     * @return 数据行数
     */
    public static int getRows(String entityName, QFilter filter, String dimensions) {
        // Only the dimension fields are selected, ordered by version descending, and
        // try-with-resources closes the data set.
        try (DataSet ds = QueryServiceHelper.queryDataSet("FSAReportDataHelper.getRows", entityName,
                dimensions, filter.toArray(), "version desc")) {
            if (ds != null) {
                // 去重后的总数据行
                int dataRows = 0;
                Set<String> rowKeyValSet = new HashSet<>(16);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    StringBuilder rowKeyValBuilder = new StringBuilder();
                    // Each row key joins all selected column values with commas and writes nothing
                    // for a null; for example, (org1, null, acc2) gives 'org1,,acc2'.
                    for (int col = 0; col < row.size(); col++) {
                        Object dimObj = row.get(col);
                        rowKeyValBuilder.append(',');
                        if (dimObj != null) {
                            rowKeyValBuilder.append(dimObj);
                        }
                    }
                    // 根据维度拼成的主键判断重复性
                    if (rowKeyValSet.add(rowKeyValBuilder.substring(1))) {
                        dataRows++;
                    }
                }
                return dataRows;
            }
        } catch (Exception e) {
            throw new KDException(
                    new ErrorCode("", String.format(
                            ResManager.loadKDString("查询取数记录出错，原因：%s", "FSAReportDataViewPlugin_3",
                                    "data-fsa-formplugin"), e.getMessage())));
        }
        // Reached only when queryDataSet returns null.
        return 0;
    }

    /**
     * 刷新分页信息
     *
     * @param view      表单视图
     * @param model     模型对象
     * @param pageIndex 页号
     * @param pageRows  页大小
     * @param dataRows  总行数
     */
    public static void updatePageParam(IFormView view, IDataModel model, int pageIndex, int pageRows, int dataRows) {
        // 分页信息
        model.setValue("totalrows", dataRows);
        // 计算页数
        int totalPages = (dataRows % pageRows != 0) ? (dataRows / pageRows) + 1 : (dataRows / pageRows);
        // For example, zero rows give 0 pages, which is raised to 1 so there is always one page to
        // show.
        if (totalPages == 0) {
            totalPages = 1;
        }
        model.setValue("totalpages", totalPages);

        // pageindex is only ever lowered here; the button states below are computed from the
        // pageIndex argument.
        if (pageIndex > totalPages) {
            model.setValue("pageindex", totalPages);
        }

        // First and previous are enabled away from page 1, and next and last while pages remain;
        // for example, page 2 of 3 enables all four.
        view.setEnable(Boolean.valueOf(pageIndex != 1), new String[]{"firstpage", "previouspage"});
        view.setEnable(Boolean.valueOf(pageIndex < totalPages), new String[]{"nextpage", "lastpage"});
    }

    /**
     * Empties the name and number filter on every grid row, so queryFilter returns null and the
     * version row no longer holds a version choice.
     */
    public static void cleanQueryFilter(IDataModel model) {
        int totalRows = model.getEntryRowCount("filterentry");
        for (int i = 0; i < totalRows; i++) {
            model.setValue("membername_filter", null, i);
            model.setValue("membernumber_filter", null, i);
        }
    }

    /**
     * After a row is moved up or down, finds the version row again and caches its new index as
     * versionIndex, so version lookups still hit the right row.
     */
    public static void afterDoOperation(IFormView view, IDataModel model, String key) {
        if (key.equalsIgnoreCase("moveentryup") || key.equalsIgnoreCase("moveentrydown")) {
            int totalRows = model.getEntryRowCount("filterentry");
            for (int i = 0; i < totalRows; i++) {
                String number = (String) model.getValue("dimension_number", i);
                if ("version".equalsIgnoreCase(number)) {
                    view.getPageCache().put("versionIndex", String.valueOf(i));
                    return;
                }
            }
        }
    }

    /**
     * Exports the rows selected by the current filters as CSV, zips the file in a temp folder, and
     * opens a temporary download URL. The filter is built the same way as in verifyQuery. It
     * returns silently when a cached setup entry is missing.
     */
    public static void execScript(IFormView view, IDataModel model) {
        IPageCache pageCache = view.getPageCache();
        String dimensions = pageCache.get("dimensions");
        String selectFields = pageCache.get("selectFields");
        String selectFieldsName = pageCache.get("selectFieldsName");
        String enableVersionJson = pageCache.get("enableVersion");
        if (StringUtils.isEmpty(dimensions) || StringUtils.isEmpty(selectFields) || StringUtils.isEmpty(selectFieldsName) || StringUtils.isEmpty(enableVersionJson)) {
            return;
        }

        // 获取目标实体
        FormShowParameter fsp = view.getFormShowParameter();
        String entityName = (String) fsp.getCustomParam("number");
        String chooseVersionStr = null;
        String versionIndexStr = pageCache.get("versionIndex");
        if (StringUtils.isNotEmpty(versionIndexStr)) {
            int versionIndex = Integer.parseInt(versionIndexStr);
            chooseVersionStr = (String) model.getValue("membernumber_filter", versionIndex);
        }

        int entryRowCount = model.getEntryRowCount("filterentry");
        List<Long> enableVersion = JSONObject.parseObject(
                (entryRowCount > 0) ? chooseVersionStr : enableVersionJson,
                new TypeReference<List<Long>>() {
                });
        // 是否去重
        boolean removeDuplicateData = (enableVersion != null) && (1 < enableVersion.size());
        // 设置查询条件
        QFilter filter = new QFilter("del", "in", new Long[]{0L, 2L}).and(new QFilter("version", "in", enableVersion));
        QFilter condition = queryFilter(model);
        if (condition != null) {
            filter.and(condition);
        }

        String dataVersionSourceType = (String) fsp.getCustomParam("datasourcetype");
        if (dataVersionSourceType != null) {
            filter.and(new QFilter("datasourcetype", "=", dataVersionSourceType));
        } else {
            Boolean checkAllSourceType = (Boolean) fsp.getCustomParam("alldata");
            if (checkAllSourceType == null || !checkAllSourceType) {
                filter.and(new QFilter("datasourcetype", "in", Arrays.asList(" ", "0")));
            }
        }
        // selectFields selectFieldsName中的字段个数是一致的
        int selectFieldSize = selectFields.split(",").length;
        // The export de-duplication key is the cached dimension list in entity order, not the grid
        // order used by verifyQuery.
        List<String> rowKeyFieldNames = Arrays.asList(dimensions.split(","));
        // 导出文件到服务器上
        String fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The CSV and the zip share one stem, entity number plus a yyyyMMddHHmmss timestamp, so
        // both names follow the pattern entity_timestamp.
        String sourceFileName = String.format("%s_%s.csv", entityName, fileNameFormat);
        // An absent temp_dir config, or one set to 'default', falls back to the local temp folder
        // from IDataFileServiceUtil.
        FSAConfigModel configModel = FSADataCacheMgr.instance.getFSAConfigModel("temp_dir");
        String dir;
        if (configModel == null || "default".equalsIgnoreCase(dir = configModel.getValue())) {
            dir = IDataFileServiceUtil.getLocalTempFolder();
        }
        // A separator is added only when dir does not already end with one.
        String sourceFileUrl = dir + (dir.endsWith(File.separator) ? "" : File.separator) + sourceFileName;
        String zipFileName = String.format("%s_%s.zip", entityName, fileNameFormat);
        String zipFileUrl = dir + (dir.endsWith(File.separator) ? "" : File.separator) + zipFileName;
        // getName keeps only the file name, and both files are opened under dir.
        String checkedSourceFileUrl = new File(dir, FilenameUtils.getName(sourceFileUrl)).getPath();
        File sourceFile = new File(checkedSourceFileUrl);
        File zipFile = null;
        BufferedWriter sourceBw = null;
        FileInputStream sourceFis = null;
        FileInputStream zipFis = null;
        ZipOutputStream zipZos = null;
        // The export runs only when no file with this name exists yet; otherwise the method ends
        // without writing anything.
        if (!sourceFile.exists()) {
            try {
                // A failed create, or a file that cannot be written, ends the export with a tip
                // and no file is produced.
                if (!sourceFile.createNewFile() || !sourceFile.canWrite()) {
                    view.showTipNotification(ResManager.loadKDString("导出文件失败，系统没有服务器写文件权限。",
                            "FSAReportDataViewPlugin_7", "data-fsa-formplugin"));
                    return;
                }
                configModel = FSADataCacheMgr.instance.getFSAConfigModel("file_encoding");
                String encoding;
                // An absent file_encoding config, or one set to 'default', means the CSV is
                // written in GBK.
                if (configModel == null || "default".equalsIgnoreCase(encoding = configModel.getValue())) {
                    encoding = "GBK";
                }
                sourceBw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(checkedSourceFileUrl), Charset.forName(encoding)));
                // The header line is the comma-joined display names, in the same order as the data
                // columns written below it.
                sourceBw.write(selectFieldsName);
                sourceBw.newLine();
                // All rows are written and flushed before the source file is opened for reading,
                // so the zip receives the complete CSV.
                batchWriteDataToFile(view, entityName, selectFields, filter.toArray(), selectFieldSize, rowKeyFieldNames, removeDuplicateData, sourceBw);
                sourceFis = new FileInputStream(sourceFile);
                zipFile = new File(dir, FilenameUtils.getName(zipFileUrl));
                zipZos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                byte[] buf = new byte[1024 * 10];
                // The length returned by compressInputStream is compared below with 100 MB, that
                // is 104857600 bytes.
                long readLength = ZipStreamHelper.compressInputStream(sourceFis, zipZos, sourceFile.getName(), true, buf);
                zipZos.flush();
                // The zip stream is closed before the zip file is read back; safeClose in finally
                // covers the paths where this line is not reached.
                safeClose(zipZos);
                // 文件若大于100M提示重新
                if (readLength > 100 * 1024 * 1024L) {
                    view.showTipNotification(ResManager.loadKDString("导出文件经过压缩后仍超过100M，请您减小查询范围后再尝试导出", "FSAReportDataViewPlugin_2",
                            "data-fsa-formplugin"));
                } else {
                    zipFis = new FileInputStream(zipFile);
                    // The zip is saved in the common temp file cache under its file name, with
                    // 5000 as the timeout argument, and the view opens the returned URL.
                    String fileServerUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFileName, zipFis, 5 * 1000);
                    view.openUrl(fileServerUrl);
                }
            } catch (IOException e) {
                throw new KDException(
                        new ErrorCode("", String.format(
                                ResManager.loadKDString("导出文件失败，原因：%s", "FSAReportDataViewPlugin_4",
                                        "data-fsa-formplugin"), e.getMessage())));
            } finally {
                safeClose(zipZos);
                String errorMsg = ResManager.loadKDString("导出文件异常，原因：%s", "FSAReportDataViewPlugin_5",
                        "data-fsa-formplugin");
                try {
                    if (sourceBw != null) {
                        sourceBw.close();
                    }
                } catch (IOException e) {
                    logger.error(String.format(errorMsg, e.getMessage()));
                }

                try {
                    if (zipFis != null) {
                        zipFis.close();
                    }
                } catch (IOException e) {
                    logger.error(String.format(errorMsg, e.getMessage()));
                }

                try {
                    if (sourceFis != null) {
                        sourceFis.close();
                    }
                } catch (IOException e) {
                    logger.error(String.format(errorMsg, e.getMessage()));
                }

                // Both local files are deleted whatever the outcome, since the download is served
                // from the cache copy.
                if (sourceFile.exists() && sourceFile.delete()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("sourceFile delete success!");
                    }
                }
                if (zipFile != null && zipFile.exists() && zipFile.delete()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("zipFile delete success!");
                    }
                }
            }
        }
    }

    /**
     * Closes the given stream if it is not null and logs an IOException instead of throwing it, so
     * the cleanup steps after it still run.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.error(String.format(ResManager.loadKDString("导出文件异常，原因：%s", "FSAReportDataViewPlugin_5",
                        "data-fsa-formplugin"), e.getMessage()));
            }
        }
    }

    /**
     * 批量写数据到文件
     *
     * @param view              表单视图对象
     * @param entityName        目标实体编码
     * @param selectFields      查询列编码
     * @param qFilters          查询过滤条件
     * @param selectFieldSize   查询列数
     * @param rowKeyFieldNames  主键字段编码
     * @param removeDuplicateData 是否去重
     * @param sourceBw          缓冲字符
     */
    public static void batchWriteDataToFile(IFormView view, String entityName, String selectFields, QFilter[] qFilters,
                                            int selectFieldSize, List<String> rowKeyFieldNames,
                                            boolean removeDuplicateData, BufferedWriter sourceBw) {
        // Rows come back ordered by version descending, so when de-duplicating, each dimension key
        // keeps its row from the highest version.
        try (DataSet ds = QueryServiceHelper.queryDataSet("batchWriteDataToFile", entityName,
                selectFields, qFilters, "version desc")) {
            // An empty result only flushes the writer, leaving a file with just the header line.
            if (ds != null && ds.hasNext()) {
                // rowKeySet exists only when de-duplicating; otherwise every row is written.
                Set<String> rowKeySet = removeDuplicateData ? new HashSet<>(16) : null;
                int cumulativeRow = 0;
                String[] selectFieldsArr = selectFields.split(",");
                String dimMembersMapJson = view.getPageCache().get("dimMembersMap");
                // 来源编码:<成员编码,成员名称>
                Map<String, Map<String, String>> dimMembersMap = StringUtils.isEmpty(dimMembersMapJson) ? null :
                        JSONObject.parseObject(dimMembersMapJson, new TypeReference<Map<String, Map<String, String>>>() {
                        });

                String dimensionSourceNumberMapJson = view.getPageCache().get("dimensionSourceNumberMap");
                // 维度：来源编码
                Map<String, String> dimensionSourceNumberMap = StringUtils.isEmpty(dimensionSourceNumberMapJson) ? null :
                        JSONObject.parseObject(dimensionSourceNumberMapJson, new TypeReference<Map<String, String>>() {
                        });
                while (ds.hasNext()) {
                    Row row = ds.next();
                    boolean isPassed = true;
                    if (rowKeySet != null) {
                        StringBuilder rowKeyValueBuilder = new StringBuilder();
                        for (String dimKey : rowKeyFieldNames) {
                            Object obj = row.get(dimKey);
                            rowKeyValueBuilder.append(',');
                            if (obj != null) {
                                rowKeyValueBuilder.append(obj);
                            }
                        }
                        // 利用set去重
                        if (!rowKeySet.add(rowKeyValueBuilder.substring(1))) {
                            // A repeated key skips the whole row, so only the first,
                            // newest-version row for each dimension combination reaches the file.
                            isPassed = false;
                        }
                    }
                    if (isPassed) {
                        // Values are read by column position, so selectFields must list the data
                        // set's columns in the same order.
                        for (int i = 0; i < selectFieldSize; i++) {
                            String field = selectFieldsArr[i];
                            boolean isFieldDimension = rowKeyFieldNames.contains(field);
                            Object obj = row.get(i);
                            if (obj != null) {
                                String objVal = String.valueOf(obj);
                                String sourceNumber;
                                // A dimension value is written as its member name when both cached
                                // maps exist and a name is found for the number under the field's
                                // source number; otherwise the raw value is written. For example,
                                // number a1 mapped to Alpha writes Alpha.
                                if (isFieldDimension && dimMembersMap != null && dimensionSourceNumberMap != null &&
                                        StringUtils.isNotEmpty(sourceNumber = dimensionSourceNumberMap.get(field.toLowerCase()))) {
                                    Map<String, String> membersNumberAndNameMap = dimMembersMap.get(sourceNumber);
                                    String membersName;
                                    if (membersNumberAndNameMap != null && StringUtils.isNotEmpty(membersName = membersNumberAndNameMap.get(objVal))) {
                                        sourceBw.write(membersName);
                                    } else {
                                        sourceBw.write(objVal);
                                    }
                                } else {
                                    sourceBw.write(objVal);
                                }
                            } else {
                                // 维度字段对于空数据不导出
                                if (!isFieldDimension) {
                                    // 非维度字段默认为0
                                    sourceBw.write('0');
                                }
                            }
                            // The last column ends the row with a line break, and every other
                            // column is followed by a comma, so a null dimension leaves an empty
                            // cell. The writer is flushed once every 2000 rows.
                            if (i == selectFieldSize - 1) {
                                // 每一行的末尾增加换行符
                                sourceBw.newLine();
                                if (++cumulativeRow >= 2000) {
                                    // 每2000行刷新1次
                                    sourceBw.flush();
                                    cumulativeRow = 0;
                                }
                            } else {
                                sourceBw.write(',');
                            }
                        }
                    }
                }
                // Flushes the rows written since the last 2000-row flush, so execScript can read
                // the complete file.
                if (0 < cumulativeRow) {
                    sourceBw.flush();
                }
            } else {
                sourceBw.flush();
            }
        } catch (Exception e) {
            // Any failure, in the query or in writing, becomes a KDException; it reaches
            // execScript, whose finally block deletes the files.
            throw new KDException(
                    new ErrorCode("", String.format(
                            ResManager.loadKDString("导出文件时写入数据异常，原因：%s", "FSAReportDataViewPlugin_6",
                                    "data-fsa-formplugin"), e.getMessage())));
        }
    }
}
