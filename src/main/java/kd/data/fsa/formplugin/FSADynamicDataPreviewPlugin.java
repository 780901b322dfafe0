/*
 * Serves a paged report preview over a dynamic entity. query reads the column layout and the query
 * settings from JSON carried in the sort info and sort source of the query parameters. It fetches
 * one page of rows, either straight from the database or after dropping rows whose key fields
 * repeat, and can replace dimension member codes with member names. The column layout parsed in
 * query is kept in a field and later turned into report columns by getColumns, so query must run
 * first.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.algo.RawDataToDataSetWrapper;

/**
 * @Description 动态数据预览报表查询插件
 */
public class FSADynamicDataPreviewPlugin extends AbstractReportListDataPlugin {

    /**
     * 列模型，在最后的getColumns使用
     */
    private LinkedHashMap<String,String[]> columnMap;

    /**
     * Returns null when the page carries no filter; every setting in the sort source is read as
     * text, and pageindex and pagerows must be numeric or parsing throws.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        //利用Json转换为原列名Map值对，保持顺序用的是有序hashmap
        columnMap = JSONObject.parseObject(queryParam.getSortInfo(),
                new TypeReference<LinkedHashMap<String,String[]>>(){});
        //获取查询数据库的参数
        Map<String, String> paramMap = JSONObject.parseObject(queryParam.getSortSource(),
                new TypeReference<HashMap<String, String>>() {
                });
        //表名
        String entityName = paramMap.get("entityName");
        //查询字段
        String selectFields = paramMap.get("selectFields");
        //翻页页号
        int pageIndex = Integer.parseInt(paramMap.get("pageindex"));
        //每页行数
        int pageRows = Integer.parseInt(paramMap.get("pagerows"));
        //是否去除重复数据
        boolean removeDuplicateData = Boolean.parseBoolean(paramMap.get("removeDuplicateData"));
        //界面过滤条件
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {
            String dimMembersMapJson = paramMap.get("dimMembersMap");
            //维度成员编码与名称映射（JSON文本）
            Map<String, Map<String, String>> dimMembersMap = StringUtils.isEmpty(dimMembersMapJson) ? null
                    : JSONObject.parseObject(dimMembersMapJson, new TypeReference<Map<String, Map<String, String>>>() {
            });
            String dimensionSourceNumberMapJson = paramMap.get("dimensionSourceNumberMap");
            Map<String, String> dimensionSourceNumberMap = JSONObject.parseObject(dimensionSourceNumberMapJson,
                    new TypeReference<Map<String, String>>() {
                    });
            //行关键字字段，其编码会转换为名称
            List<String> rowKeyFieldNames = JSONObject.parseObject(
                    paramMap.get("rowKeyFieldNames"), new TypeReference<ArrayList<String>>() {
                    });
            String[] selectFieldsArr = selectFields.split(",");
            int selectFieldLength = selectFieldsArr.length;
            // Pages are counted from 1: page 3 with 20 rows per page gives startRow 40, the number
            // of rows or distinct keys skipped before the page starts.
            int startRow = (pageIndex - 1) * pageRows;
            //界面过滤条件作为查询条件
            QFilter[] filtersArr = filterInfo.getQFilters().toArray(new QFilter[0]);
            if (!removeDuplicateData) {
                // Paging is done by the query itself through startRow and pageRows, so duplicate
                // rows are returned as stored.
                AbstractDataSet ds = (AbstractDataSet) ORM.create().queryDataSet(this.getClass().getName(), entityName, selectFields,
                        filtersArr, null, startRow, pageRows);
                if (dimMembersMap != null && !dimMembersMap.isEmpty()) {
                    List<Object[]> dimensionDataToNameList = new LinkedList<Object[]>();
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        dimensionDataToNameList.add(convertNumberToNameOfRowData(
                                selectFieldLength, selectFieldsArr, rowKeyFieldNames, dimMembersMap,
                                dimensionSourceNumberMap, row));
                    }
                    return new RawDataToDataSetWrapper(entityName,ds,dimensionDataToNameList);
                }else{
                    return ds;
                }
            } else {
                //过滤掉重复行（按版本倒序，保留先出现的行）
                AbstractDataSet ds = (AbstractDataSet) QueryServiceHelper.queryDataSet(this.getClass().getName() ,
                        entityName, selectFields, filtersArr, "version desc");
                if (ds != null) {
                    Set<String> rowKeyValueSet = new HashSet<String>(pageRows);
                    List<Object[]> srcDataList = new LinkedList<Object[]>();
                    // Loops until the page is full or the rows run out; because rows come in
                    // descending version order, the first row seen for a key is the one with the
                    // highest version, and later ones are dropped.
                    while (ds.hasNext()&&srcDataList.size()<pageRows) {
                        Row row = ds.next();
                        //组合关键字的值，作为重复项判断
                        StringBuilder rowKeyValueBuilder = new StringBuilder();
                        for (String dimensionName : rowKeyFieldNames) {
                            Object dimensionObj = row.get(dimensionName);
                            // A comma precedes every key field and a null adds nothing, so keys A,
                            // null, C give ",A,,C", trimmed to "A,,C" below; the empty slot keeps
                            // positions apart, so (A, null, C) and (A, C, null) do not collide.
                            rowKeyValueBuilder.append(',');
                            if (dimensionObj != null) {
                                rowKeyValueBuilder.append(dimensionObj);
                            }
                        }
                        // With no key fields the key is empty for every row, so only one row can
                        // survive.
                        String rowKeyValue = rowKeyValueBuilder.length() > 0 ? rowKeyValueBuilder.substring(1) : "";
                        if (rowKeyValueSet.add(rowKeyValue)) {
                            // The set size is the count of distinct keys seen so far; with
                            // startRow 40, the first 40 distinct keys are only recorded, and the
                            // 41st onward are added to the page.
                            if (rowKeyValueSet.size() > startRow) {
                                if (dimMembersMap != null && !dimMembersMap.isEmpty()) {
                                    srcDataList.add(convertNumberToNameOfRowData(
                                            selectFieldLength, selectFieldsArr, rowKeyFieldNames, dimMembersMap,
                                            dimensionSourceNumberMap, row));
                                } else {
                                    // Without a member map, the selected columns are copied by
                                    // position, in the order of selectFields.
                                    Object[] objArr = new Object[selectFieldLength];
                                    for (int i = 0; i < selectFieldLength; i++) {
                                        objArr[i] = row.get(i);
                                    }
                                    srcDataList.add(objArr);
                                }
                            }
                        }
                    }
                    return new RawDataToDataSetWrapper(entityName, ds, srcDataList);
                }
            }
        } else {
            return null;
        }
        // Reached when the de-duplication query returns no data set.
        return null;
    }

    /**
     * 将行数据中关键字字段的维度成员编码转换成成员名称
     */
    public Object[] convertNumberToNameOfRowData(int selectFieldLength, String[] selectFieldsArr,
                                                 List<String> rowKeyFieldNames, Map<String, Map<String, String>> dimMembersMap,
                                                 Map<String, String> dimensionSourceNumberMap, Row row) {
        Object[] objArr = new Object[selectFieldLength];
        for (int i = 0; i < selectFieldLength; i++) {
            // Each value is turned to text for the lookup, but the original object is kept
            // wherever no name is found.
            String key = String.valueOf(row.get(i));
            String field = selectFieldsArr[i];
            // Matching against rowKeyFieldNames is case-sensitive, whereas the source dimension
            // lookup uses the lower-cased field.
            if (key != null && rowKeyFieldNames.contains(field)) {
                String sourceDimensionNumber = dimensionSourceNumberMap.get(field.toLowerCase());
                Map<String, String> membersNumberAndNameMap = dimMembersMap
                        .get(sourceDimensionNumber);
                String membersName;
                // Example: field Entity with dimensionSourceNumberMap {entity: ENT} and
                // dimMembersMap {ENT: {E01: Head Office}} turns E01 into Head Office; an unknown
                // code or an empty name keeps E01.
                if (membersNumberAndNameMap != null
                        && StringUtils.isNotEmpty((membersName = membersNumberAndNameMap.get(key)))) {
                    objArr[i] = membersName;
                } else {
                    objArr[i] = row.get(i);
                }
            } else {
                objArr[i] = row.get(i);
            }
        }
        return objArr;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // A null list from the caller is replaced so columns can always be appended.
        if (columns == null) {
            columns = new LinkedList<>();
        }
        if(columnMap!=null&&!columnMap.isEmpty()){
            for (Map.Entry<String, String[]> en : columnMap.entrySet()) {
                String columnKey = en.getKey();
                // Each value holds the caption at index 0 and a type code at index 1.
                String[] nameAndType = en.getValue();
                ReportColumn column = new ReportColumn();
                column.setCaption(new LocaleString(nameAndType[0]));
                column.setFieldKey(columnKey);
                column.setZeroShow(true);
                // The version column is always shown as text, whatever its type code says.
                if("version".equalsIgnoreCase(columnKey)){
                    column.setFieldType("text");
                }else {
                    column.setFieldType(getReportDataType(nameAndType[1]));
                }
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Maps the type code from the column layout to a report field type; any code not listed,
     * including 5, falls back to text, and a null code would throw because a switch on a String
     * dereferences it.
     */
    private String getReportDataType(String dataType) {
        switch (dataType) {
            case "3":
                return "integer";
            case "2":
                return "decimal";
            case "4":
                return "boolean";
            case "0":
                return "date";
            //本分支与默认分支相同，可不加本分支
            case "5":
                return "text";
            default:
                return "text";
        }
    }
}
