/*
 * Works out, from a sync parameter and its data collection, how cube cells map to rows of the
 * generated table entity, and performs the table work of a sync: splitting query batches, writing
 * merged rows, deleting a version and completing hierarchies. The constructor fills every map and
 * list, and the later methods only read them. A row's identity is the list of its key-field values
 * in keyFields order, so writeRows, newRow and key must keep that same order.
 */
package kd.data.fsa.engine.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bcm.olap.OlapCubeServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAFieldTypeEnum;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSADataCollectionHelper;

/**
 * 多维取数方案：由取数参数及其数据集合得出数据表的维度字段（字段编码 → 源维度编码）、组合度量字段（字段编码 →
 * 源维度成员条件）、各源维度的过滤成员和需要层级补齐的字段；据此拆分批次、把多维库单元格合并为数据表行并做层级补齐。
 */
class FSABcmSyncPlan {
    private final Long syncParamId;
    private final String entityName;
    private Long moduleId;
    private Long viewId;
    /**
     * Table field number → source dimension number, only for non-measure fields created from the
     * source; its insertion order is the key order.
     */
    private final Map<String, String> keyFields = new LinkedHashMap<>();
    /**
     * Combination measure field → its member condition (source dimension → member number).
     */
    private final Map<String, Map<String, String>> combinations = new LinkedHashMap<>();
    /**
     * All measure fields. Only combination ones get values in writeRows, but completeHierarchy
     * sums every one.
     */
    private final List<String> measureFields = new ArrayList<>();
    /**
     * Source dimension → members for the cube query; a dimension with no members is left out.
     */
    private final Map<String, Set<String>> filters = new LinkedHashMap<>();
    /**
     * Key field → source dimension, for dimensions marked to load complete hierarchy members.
     */
    private final Map<String, String> completeFields = new LinkedHashMap<>();

    /**
     * @param required 本次必录维度的成员：源维度编码 → 成员编码
     */
    FSABcmSyncPlan(Long syncParamId, String tableNumber, Map<String, Set<String>> required) {
        this.syncParamId = syncParamId;
        this.entityName = FSACommonConstant.buildEntityName(tableNumber);
        DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");
        DynamicObject collection = BusinessDataServiceHelper.loadSingle(syncParam.getLong("datacollection_id"),
                "fsa_data_collection");
        // With no source parameter, moduleId and viewId stay null; only completeHierarchy uses
        // them.
        Map<String, Object> srcParam = FSADataCollectionHelper.getSrcParamFromCol(collection);
        if (srcParam != null) {
            moduleId = IDataValueUtil.getLong(srcParam.get("moduleId"));
            viewId = IDataValueUtil.getLong(srcParam.get("OrgView"));
        }
        for (DynamicObject field : collection.getDynamicObjectCollection("dataentryentity")) {
            String number = field.getString("dimnumber");
            String createType = field.getString("fieldcreatetype");
            // Every measure field is listed whatever its creation type; among non-measure fields
            // only source-created ones become key fields.
            if (FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(field.getString("dimtype"))) {
                measureFields.add(number);
                if (FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString().equals(createType)) {
                    combinations.put(number, combination(collection, field.getLong("dimid")));
                }
            } else if (FSAFieldTypeEnum.SOURCE_FIELD.getCodeString().equals(createType)) {
                keyFields.put(number, field.getString("srcnumber"));
            }
        }
        for (DynamicObject dim : syncParam.getDynamicObjectCollection("dimentry")) {
            String srcDim = dim.getString("olddimnumber");
            Set<String> members = new LinkedHashSet<>();
            if (FSAFilterModeEnum.REQUIRED.getCodeString().equals(dim.getString("filtermode"))) {
                // A required dimension takes members only from this run's map and ignores stored
                // filter rows; if the map lacks it, the empty set drops it from filters.
                members.addAll(required.getOrDefault(srcDim, new LinkedHashSet<>()));
            } else {
                dim.getDynamicObjectCollection("dimfilterentry").forEach(m -> members.add(m.getString("membernumber")));
            }
            if (!members.isEmpty()) {
                filters.put(srcDim, members);
            }
            // dimnumber is the table field and olddimnumber the source dimension, so completion is
            // keyed by table field.
            if (dim.getBoolean("load_compete_member") && keyFields.containsKey(dim.getString("dimnumber"))) {
                completeFields.put(dim.getString("dimnumber"), srcDim);
            }
        }
        // 组合度量用到的源维度，未设过滤时只取组合中的成员
        Map<String, Set<String>> combinationMembers = new LinkedHashMap<>();
        for (Map<String, String> condition : combinations.values()) {
            condition.forEach((srcDim, member) -> combinationMembers.computeIfAbsent(srcDim, k -> new LinkedHashSet<>()).add(member));
        }
        // An existing filter wins over combination members. Example: combination {Account: A1,
        // Scenario: S} with no Scenario filter adds Scenario → {S}.
        combinationMembers.forEach(filters::putIfAbsent);
    }

    /**
     * 组合度量的成员条件：源维度编码 → 成员编码
     */
    private static Map<String, String> combination(DynamicObject collection, long combinationId) {
        Map<String, String> condition = new LinkedHashMap<>();
        for (DynamicObject comb : collection.getDynamicObjectCollection("datacolcombfields")) {
            // When several combination rows share the id, their mappings merge, and a later
            // mapping for the same dimension overwrites an earlier one.
            if (comb.getLong("COMBINATIONID") == combinationId) {
                for (DynamicObject mapping : comb.getDynamicObjectCollection("datacolcombmappings")) {
                    condition.put(mapping.getString("srcfieldnumber"), mapping.getString("srcfieldmemnumber"));
                }
            }
        }
        return condition;
    }

    /**
     * 批次的过滤条件：第一个有多个成员的维度字段按成员拆分，各批次的数据行互不重叠
     */
    List<Map<String, Set<String>>> splitBatches() {
        List<Map<String, Set<String>>> batches = new ArrayList<>();
        // Only key dimensions are candidates, in key order. Example: filters {Entity: {E1, E2,
        // E3}, Period: {P1}} give three batches, each with one entity and Period {P1}.
        for (String srcDim : keyFields.values()) {
            Set<String> members = filters.get(srcDim);
            if (members != null && members.size() > 1) {
                for (String member : members) {
                    Map<String, Set<String>> batch = new LinkedHashMap<>(filters);
                    batch.put(srcDim, Set.of(member));
                    batches.add(batch);
                }
                return batches;
            }
        }
        // With no dimension to split, the single batch is the shared filters map itself, not a
        // copy.
        batches.add(filters);
        return batches;
    }

    /**
     * 单元格按维度字段合并为数据表行，数值计入满足成员条件的组合度量；返回 [写入行数, 忽略的单元格数]
     */
    long[] writeRows(List<OlapCubeServer.Cell> cells, Long version) {
        Map<List<String>, DynamicObject> rows = new LinkedHashMap<>();
        long ignored = 0;
        for (OlapCubeServer.Cell cell : cells) {
            Map<String, String> members = cell.getMembers();
            List<String> key = new ArrayList<>();
            keyFields.values().forEach(srcDim -> key.add(members.get(srcDim)));
            boolean matched = false;
            for (Map.Entry<String, Map<String, String>> comb : combinations.entrySet()) {
                // A cell can feed several combinations; a combination with an empty condition
                // matches every cell. Example: cell {Entity E1, Account A1, value 5} and
                // combination X {Account: A1} add 5 to X of row E1.
                if (comb.getValue().entrySet().stream().allMatch(c -> c.getValue().equals(members.get(c.getKey())))) {
                    DynamicObject row = rows.computeIfAbsent(key, k -> newRow(k, version));
                    row.set(comb.getKey(), decimal(row.get(comb.getKey())).add(cell.getValue()));
                    matched = true;
                }
            }
            if (!matched) {
                // A cell that matches no combination creates no row and is only counted.
                ignored++;
            }
        }
        SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
        return new long[]{rows.size(), ignored};
    }

    private DynamicObject newRow(List<String> key, Long version) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        int i = 0;
        for (String field : keyFields.keySet()) {
            // Values are assigned in keyFields order, matching how keys are built.
            row.set(field, key.get(i++));
        }
        row.set("version", version);
        return row;
    }

    private static BigDecimal decimal(Object value) {
        // Converts through toString, so null counts as zero and any numeric or numeric-text value
        // becomes a BigDecimal.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * 删除数据表中该版本的数据
     */
    void deleteVersionData(Long version) {
        // Deletion runs only when MetadataDao.checkNumber accepts the entity name.
        if (MetadataDao.checkNumber(entityName)) {
            DeleteServiceHelper.delete(entityName, new QFilter("version", "=", version).toArray());
        }
    }

    /**
     * 层级补齐：对勾选“加载完整层级成员”的维度字段，数据中缺少的上级成员行以其直接下级成员行（取到的或补齐的）
     * 的合计补齐，自下而上；取到的行不变。返回补齐行数
     */
    long completeHierarchy(Long version) {
        QFilter versionFilter = new QFilter("version", "=", version);
        Map<List<String>, DynamicObject> byKey = new LinkedHashMap<>();
        // Loads every row of the version with its key fields, measure fields and version, indexed
        // by key.
        for (DynamicObject row : BusinessDataServiceHelper.load(entityName, String.join(",", fieldList()),
                versionFilter.toArray())) {
            byKey.put(key(row), row);
        }
        List<DynamicObject> added = new ArrayList<>();
        for (Map.Entry<String, String> complete : completeFields.entrySet()) {
            String field = complete.getKey();
            // Position of the completed field inside a row key.
            int index = new ArrayList<>(keyFields.keySet()).indexOf(field);
            Map<String, OlapServerDimMemberMetaInfo> members = FSABcmDataProvider.loadDimensionMembers(moduleId, viewId,
                    complete.getValue(), null, null, true);
            // getParent returns a member id while members is keyed by number, so this map links
            // each parent id back to its number.
            Map<Long, String> numberById = new LinkedHashMap<>();
            members.values().forEach(m -> numberById.put(m.getId(), m.getNumber()));
            List<DynamicObject> filled = new ArrayList<>();
            // Iterates a snapshot because byKey grows; rows filled for an earlier field are
            // included, so later fields can complete them too.
            for (DynamicObject row : new ArrayList<>(byKey.values())) {
                OlapServerDimMemberMetaInfo member = members.get(row.getString(field));
                // Walks up from the row's parent while the level is above 1. Example: E111 (4) →
                // E11 (3) → E1 (2) → root (1) adds rows for E11 and E1, but not root.
                for (OlapServerDimMemberMetaInfo p = member == null ? null : members.get(numberById.get(member.getParent()));
                        p != null && p.getLevel() > 1; p = members.get(numberById.get(p.getParent()))) {
                    List<String> parentKey = key(row);
                    parentKey.set(index, p.getNumber());
                    // Existing rows, fetched or already filled, are never replaced, so fetched
                    // values stay as they were.
                    if (!byKey.containsKey(parentKey)) {
                        DynamicObject parentRow = newRow(parentKey, version);
                        byKey.put(parentKey, parentRow);
                        filled.add(parentRow);
                    }
                }
            }
            // Deepest level first, so E11 (3) is summed before E1 (2) and E1's total already
            // includes E11.
            filled.sort(Comparator.comparingInt(r -> -members.get(r.getString(field)).getLevel()));
            for (DynamicObject parentRow : filled) {
                Long parentId = members.get(parentRow.getString(field)).getId();
                for (DynamicObject row : byKey.values()) {
                    OlapServerDimMemberMetaInfo member = members.get(row.getString(field));
                    List<String> parentKey = key(row);
                    parentKey.set(index, parentRow.getString(field));
                    // A row counts only when its member's direct parent is this member and all its
                    // other key values equal the parent row's.
                    if (member != null && parentId.equals(member.getParent()) && parentKey.equals(key(parentRow))) {
                        for (String measure : measureFields) {
                            parentRow.set(measure, decimal(parentRow.get(measure)).add(decimal(row.get(measure))));
                        }
                    }
                }
            }
            added.addAll(filled);
        }
        // Only filled rows are saved, all in one call; fetched rows are not changed or saved.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        return added.size();
    }

    private List<String> fieldList() {
        List<String> fields = new ArrayList<>(keyFields.keySet());
        fields.addAll(measureFields);
        fields.add("version");
        return fields;
    }

    /**
     * Builds the key in keyFields order, the same order newRow and writeRows use.
     */
    private List<String> key(DynamicObject row) {
        List<String> key = new ArrayList<>();
        keyFields.keySet().forEach(f -> key.add(row.getString(f)));
        return key;
    }

    Long getSyncParamId() {
        return syncParamId;
    }
}
