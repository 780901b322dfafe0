/*
 * Reads consolidation model metadata through the platform query services and turns the rows into
 * the olap meta classes. Dimensions are loaded by model first and supply the member entity name
 * and id used by queryMembers, which builds the filter for every member read. Its
 * level-then-sequence ordering is why member maps list shallower members first. Template loading
 * resolves dimension ids to numbers once per call, parses each template with toTemplate and
 * filters it with matches. Catalog filtering reuses that template list to keep matching catalogs
 * and their ancestors.
 */
package kd.data.fsa.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bcm.olap.OlapCubeServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.fsa.olap.OlapConnectionInformation;
import kd.data.fsa.olap.OlapCslSchemeInfo;
import kd.data.fsa.olap.OlapDimensionLookupMetaInfo;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.olap.Template;
import kd.data.fsa.olap.TemplateCatalog;
import kd.data.fsa.olap.TmplDimPosition;

/**
 * 合并（bcm）体系元数据读取：体系、维度、维度成员、组织视图、模板分类与模板。
 * 返回的 Map 不为 null，按维度顺序、成员层级（上级在前）保持插入顺序。
 */
public class FSABcmDataProvider {
    private static final String MODEL = "bcm_model";
    private static final String DIMENSION = "bcm_dimension";
    private static final String CSLSCHEME = "bcm_cslscheme";
    private static final String TEMPLATE_CATALOG = "bcm_templatecatalog";
    private static final String TEMPLATE = "bcm_templateentity";
    private static final String ENTITY_MEMBER = "bcm_entitymembertree";
    /**
     * Every member query selects these fields, and toMember and the number/value maps read only
     * from them, so a new member attribute must also be added here.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,isleaf";
    /** 模板维度位置：1 视点、2 页面、3 行、4 列 */
    private static final int POS_VIEWPOINT = 1;
    private static final int POS_PAGE = 2;
    private static final int POS_ROW = 3;
    private static final int POS_COL = 4;
    /** 模板与模板分类的过滤类型：按情景 {{情景维度id, 情景成员id}} */
    private static final int FILTER_BY_SCENARIO = 1;

    /**
     * 按各维度成员查询多维库（cube 为体系编码）：每个有数的成员组合一个单元格；未给成员的维度按数据中的成员返回
     */
    public static List<OlapCubeServer.Cell> queryCubeData(String cube, Map<String, ? extends Collection<String>> members) {
        // Passes straight through to the cube server; the cube argument is the model number, as
        // returned by getModelNumber.
        return OlapCubeServer.query(cube, members);
    }

    private FSABcmDataProvider() {
    }

    /**
     * 体系编码（多维库的 cube 编码），体系不存在时为 null
     */
    public static String getModelNumber(Long moduleId) {
        if (moduleId == null) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "number", new QFilter("id", "=", moduleId).toArray());
        return model == null ? null : model.getString("number");
    }

    public static boolean exitMoudleId(long moduleId) {
        return QueryServiceHelper.exists(MODEL, new QFilter("id", "=", moduleId).toArray());
    }

    public static boolean exitCslSchemeInfo(long cslSchemeId) {
        return QueryServiceHelper.exists(CSLSCHEME, new QFilter("id", "=", cslSchemeId).toArray());
    }

    /**
     * cube 的多维库连接信息，cube 不存在时各项为 null
     */
    public static OlapConnectionInformation getOlapConnectionInformation(String cube, Integer timeout) {
        // An info object is always returned; when no model has this number, its fields are simply
        // never set.
        OlapConnectionInformation info = new OlapConnectionInformation();
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "number,olapaddress,olapuser,olappassword",
                new QFilter("number", "=", cube).toArray());
        if (model != null) {
            info.setAddress(model.getString("olapaddress"));
            info.setUsername(model.getString("olapuser"));
            info.setPassword(model.getString("olappassword"));
            // The connect serial is the model's olap address, a slash and the cube number, e.g.
            // address A and cube C01 give A/C01.
            info.setConnectSerial(model.getString("olapaddress") + "/" + cube);
        }
        return info;
    }

    /**
     * 体系的默认组织视图，没有时为 null
     */
    public static OlapCslSchemeInfo loadDefaultCslSchemeInfo(Long moduleId) {
        // Matches only a scheme of this model flagged as default; queryOne yields at most one row.
        DynamicObject scheme = QueryServiceHelper.queryOne(CSLSCHEME, "id,number,name",
                new QFilter("model", "=", moduleId).and("isdefault", "=", Boolean.TRUE).toArray());
        if (scheme == null) {
            return null;
        }
        OlapCslSchemeInfo info = new OlapCslSchemeInfo();
        info.setId(scheme.getLong("id"));
        info.setNumber(scheme.getString("number"));
        info.setName(scheme.getString("name"));
        return info;
    }

    /**
     * 体系的全部维度（不含成员），维度编码 → 维度，按维度顺序
     */
    public static Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(Long moduleId) {
        // A null model id yields an empty map, never null, so callers can chain get(...) on the
        // result.
        Map<String, OlapServerDimemsionMetaInfo> dims = new LinkedHashMap<>();
        if (moduleId == null) {
            return dims;
        }
        // Sorting by dseq makes the map's iteration order the model's dimension order; membermodel
        // names the entity that stores the dimension's members.
        DynamicObjectCollection rows = QueryServiceHelper.query(DIMENSION, "id,number,name,membermodel",
                new QFilter("model", "=", moduleId).toArray(), "dseq asc");
        for (DynamicObject row : rows) {
            // Keyed by dimension number; a repeated number replaces the earlier value but keeps
            // its original position.
            dims.put(row.getString("number"), toDimension(row));
        }
        return dims;
    }

    /**
     * 体系的一个维度及其全部成员，没有该维度时为 null
     */
    public static OlapServerDimemsionMetaInfo loadModuleDimensionMeta(Long moduleId, String dimNumber) {
        // Unlike the bulk loader, this also fetches the members, root included, across all views
        // and with no extra filter.
        DynamicObject row = QueryServiceHelper.queryOne(DIMENSION, "id,number,name,membermodel",
                new QFilter("model", "=", moduleId).and("number", "=", dimNumber).toArray());
        if (row == null) {
            return null;
        }
        OlapServerDimemsionMetaInfo dim = toDimension(row);
        // The member map's values are copied into a new list in map order, so members that share a
        // number collapse to the last one read.
        dim.setDimMembers(new ArrayList<>(loadDimensionMembers(moduleId, null, dim.getDimEntityName(), dim.getId(),
                null, null, true, null).values()));
        return dim;
    }

    private static OlapServerDimemsionMetaInfo toDimension(DynamicObject row) {
        OlapServerDimemsionMetaInfo dim = new OlapServerDimemsionMetaInfo();
        dim.setId(row.getLong("id"));
        dim.setNumber(row.getString("number"));
        dim.setName(row.getString("name"));
        dim.setDimEntityName(row.getString("membermodel"));
        return dim;
    }

    /**
     * 维度成员，成员编码 → 成员，上级在前；维度根成员以维度编码为键。
     *
     * @param viewId         组织视图，仅组织维度（bcm_entitymembertree）使用，null 为全部
     * @param filterColumn   按该字段过滤，与 filterValues 同时给出才过滤
     * @param includeRoot    是否包含维度根成员
     * @param extraFilter    附加过滤条件，可为 null
     */
    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(Long moduleId, Long viewId,
            String memberEntity, Long dimId, String filterColumn, Collection<?> filterValues, boolean includeRoot,
            QFilter extraFilter) {
        // Keyed by member number; a later row with the same number replaces the earlier one but
        // keeps its position.
        Map<String, OlapServerDimMemberMetaInfo> members = new LinkedHashMap<>();
        for (DynamicObject row : queryMembers(moduleId, viewId, memberEntity, dimId, filterColumn, filterValues, extraFilter)) {
            OlapServerDimMemberMetaInfo member = toMember(row);
            // A parent of 0 marks the root, which is kept only when includeRoot is set; e.g. a
            // root with parent 0 and a child whose parent is the root id give just the child when
            // includeRoot is false.
            if (includeRoot || member.getParent() != 0L) {
                members.put(member.getNumber(), member);
            }
        }
        return members;
    }

    /**
     * 同上，维度按编码给出
     */
    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(Long moduleId, Long viewId,
            String dimNumber, String filterColumn, Collection<?> filterValues, boolean includeRoot) {
        // Loads all of the model's dimensions only to find this one by number; an unknown number
        // gives an empty map.
        OlapServerDimemsionMetaInfo dim = loadModuleAllDimensionMetas(moduleId).get(dimNumber);
        if (dim == null) {
            return new LinkedHashMap<>();
        }
        return loadDimensionMembers(moduleId, viewId, dim.getDimEntityName(), dim.getId(), filterColumn, filterValues,
                includeRoot, null);
    }

    /**
     * 根成员下的第一个成员，没有时为 null
     */
    public static OlapServerDimMemberMetaInfo loadDimensionMembersTopOne(Long moduleId, Long viewId, String memberEntity,
            Long dimId, String dimNumber) {
        // The root is included so it can be found below: its member number equals the dimension
        // number.
        Map<String, OlapServerDimMemberMetaInfo> members = loadDimensionMembers(moduleId, viewId, memberEntity, dimId,
                null, null, true, null);
        OlapServerDimMemberMetaInfo root = members.get(dimNumber);
        if (root == null) {
            return null;
        }
        // Returns the first member whose parent is the root id; thanks to the level-then-sequence
        // order, that is the first top-level member by sequence.
        return members.values().stream().filter(m -> root.getId().equals(m.getParent())).findFirst().orElse(null);
    }

    /**
     * 情景维度的成员（不含根成员）
     */
    public static Map<String, OlapServerDimMemberMetaInfo> loadScenaio(Long moduleId) {
        // Finds the dimension numbered Scenario in this model, across all views and without its
        // root; an empty map if the model has none.
        return loadDimensionMembers(moduleId, null, "Scenario", null, null, false);
    }

    /**
     * 成员编码 → 成员id
     */
    public static Map<String, String> loadDimensionMemberNumberId(String memberEntity, long dimId, QFilter extraFilter,
            boolean onlyLeaf) {
        return loadDimensionMemberNumberValues(memberEntity, dimId, extraFilter, onlyLeaf, "id");
    }

    /**
     * 成员编码 → 成员名称
     */
    public static Map<String, String> loadDimensionMemberNumberNames(String memberEntity, long dimId,
            QFilter extraFilter, boolean onlyLeaf) {
        return loadDimensionMemberNumberValues(memberEntity, dimId, extraFilter, onlyLeaf, "name");
    }

    private static Map<String, String> loadDimensionMemberNumberValues(String memberEntity, long dimId,
            QFilter extraFilter, boolean onlyLeaf, String field) {
        Map<String, String> map = new LinkedHashMap<>();
        // No model or view is passed, so only the dimension id and extraFilter narrow the rows.
        for (DynamicObject row : queryMembers(null, null, memberEntity, dimId, null, null, extraFilter)) {
            // With onlyLeaf set, non-leaf rows are dropped; for a repeated number the last value
            // read wins.
            if (!onlyLeaf || row.getBoolean("isleaf")) {
                map.put(row.getString("number"), row.getString(field));
            }
        }
        return map;
    }

    /**
     * 当前用户可见的组织成员：成员编码 → 名称
     */
    public static Map<String, String> loadCurrentUserVisiableEntities(long moduleId, Long dimId) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads the organisation member entity for this model and dimension across every view with
        // no extra filter, so the root row is included too.
        for (DynamicObject row : queryMembers(moduleId, null, ENTITY_MEMBER, dimId, null, null, null)) {
            map.put(row.getString("number"), row.getString("name"));
        }
        return map;
    }

    /**
     * 维度成员查找表：先层级维（成员编码 → [id, 上级id, 名称]），后普通维（成员编码 → [名称]）
     */
    @SuppressWarnings("unchecked")
    public static OlapDimensionLookupMetaInfo loadModuleDimensionMetas(Long moduleId, String[] hierarchyDimNumbers,
            String[] commonDimNumbers, Long viewId, QFilter extraFilter) {
        // Each requested number gets its own map, empty when the dimension is unknown, so result
        // position i always matches request position i, hierarchy numbers first.
        Map<String, OlapServerDimemsionMetaInfo> dims = loadModuleAllDimensionMetas(moduleId);
        List<Map<String, OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem>> maps = new ArrayList<>();
        // Null arrays count as empty, so two nulls give a lookup holding zero maps.
        String[][] groups = {hierarchyDimNumbers == null ? new String[0] : hierarchyDimNumbers,
                commonDimNumbers == null ? new String[0] : commonDimNumbers};
        for (int g = 0; g < groups.length; g++) {
            for (String dimNumber : groups[g]) {
                Map<String, OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem> map = new LinkedHashMap<>();
                OlapServerDimemsionMetaInfo dim = dims.get(dimNumber);
                if (dim != null) {
                    for (DynamicObject row : queryMembers(moduleId, viewId, dim.getDimEntityName(), dim.getId(), null,
                            null, extraFilter)) {
                        // computeIfAbsent lets several rows with the same number each add a row to
                        // one shared item.
                        OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem item = map.computeIfAbsent(
                                row.getString("number"), k -> new OlapDimensionLookupMetaInfo.BaseDimMemLookupValueItem());
                        // g is 0 for the hierarchy group, which stores id, parent id and name;
                        // group 1 stores only the name.
                        if (g == 0) {
                            item.addValue(row.getLong("id"), row.getLong("parent"), row.getString("name"));
                        } else {
                            item.addValue(row.getString("name"));
                        }
                    }
                }
                maps.add(map);
            }
        }
        // The list becomes a raw Map array, which is why unchecked warnings are suppressed on this
        // method.
        return new OlapDimensionLookupMetaInfo(maps.toArray(new Map[0]));
    }

    /**
     * Builds the one filter used by every member read: the dimension id always, the model only
     * when given, and each further clause only when its inputs are present.
     */
    private static DynamicObjectCollection queryMembers(Long moduleId, Long viewId, String memberEntity, Long dimId,
            String filterColumn, Collection<?> filterValues, QFilter extraFilter) {
        QFilter filter = new QFilter("dimension", "=", dimId);
        if (moduleId != null) {
            filter.and("model", "=", moduleId);
        }
        // The view clause applies only to the organisation member entity (compared
        // case-insensitively), so a viewId given for any other entity is ignored.
        if (viewId != null && ENTITY_MEMBER.equalsIgnoreCase(memberEntity)) {
            filter.and("cslscheme", "=", viewId);
        }
        // Both the column and the values are needed; if either is null, the clause is dropped and
        // no rows are excluded by it.
        if (filterColumn != null && filterValues != null) {
            filter.and(filterColumn, "in", filterValues);
        }
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        // Ordering by level, then dseq, gives callers shallower members before deeper ones and
        // siblings in sequence.
        return QueryServiceHelper.query(memberEntity, MEMBER_FIELDS, filter.toArray(), "level asc,dseq asc");
    }

    private static OlapServerDimMemberMetaInfo toMember(DynamicObject row) {
        OlapServerDimMemberMetaInfo member = new OlapServerDimMemberMetaInfo();
        member.setId(row.getLong("id"));
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        member.setParent(row.getLong("parent"));
        member.setLongNumber(row.getString("longnumber"));
        member.setLevel(row.getInt("level"));
        member.setLeaf(row.getBoolean("isleaf"));
        return member;
    }

    /**
     * 模板分类，按顺序；按情景过滤时保留含有符合条件模板的分类及其全部上级
     */
    public static List<TemplateCatalog> loadTemplateCatalog(Long moduleId, int[] filterTypes, Object[][] filterParams) {
        // All of the model's catalogs are read in sequence order into a map keyed by id, which
        // later keeps the result order.
        DynamicObjectCollection rows = QueryServiceHelper.query(TEMPLATE_CATALOG, "id,number,name,parent",
                new QFilter("model", "=", moduleId).toArray(), "sequence asc");
        Map<Long, TemplateCatalog> catalogs = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            TemplateCatalog catalog = new TemplateCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            catalog.setParentId(row.getLong("parent"));
            catalogs.put(catalog.getId(), catalog);
        }
        // Without filter types, every catalog is returned.
        if (filterTypes == null || filterTypes.length == 0) {
            return new ArrayList<>(catalogs.values());
        }
        Set<Long> keep = new LinkedHashSet<>();
        // Templates from every catalog of the model are loaded with the same filters, and each one
        // that passes marks its own catalog.
        for (Template template : loadTemplates(moduleId, null, filterTypes, filterParams)) {
            // Walks up the parent links, adding each id, and stops at a null id, an id not among
            // the loaded catalogs, or one already kept, which also ends any cycle. Example: a
            // template in C3 whose parent is C2, whose parent is not loaded, keeps C3 and C2.
            for (Long id = template.getCatalogId(); id != null && catalogs.containsKey(id) && keep.add(id); ) {
                id = catalogs.get(id).getParentId();
            }
        }
        List<TemplateCatalog> result = new ArrayList<>();
        // Filtering the original ordered map keeps the result in catalog sequence order, not in
        // the order the ids were found.
        catalogs.values().stream().filter(c -> keep.contains(c.getId())).forEach(result::add);
        return result;
    }

    /**
     * 分类下的模板，分类为 null 时为体系的全部模板
     */
    public static List<Template> loadTemplate(Long moduleId, Long catalogId, int[] filterTypes, Object[][] filterParams) {
        // A null catalog adds no catalog clause, so all templates of the model are read; otherwise
        // a one-element set is passed.
        return loadTemplates(moduleId, catalogId == null ? null : Collections.singleton(catalogId), filterTypes, filterParams);
    }

    public static List<Template> loadTemplate(Long moduleId, Set<Long> catalogIds, int[] filterTypes, Object[][] filterParams) {
        return loadTemplates(moduleId, catalogIds, filterTypes, filterParams);
    }

    private static List<Template> loadTemplates(Long moduleId, Collection<Long> catalogIds, int[] filterTypes,
            Object[][] filterParams) {
        QFilter filter = new QFilter("model", "=", moduleId);
        if (catalogIds != null) {
            filter.and("templatecatalog", "in", catalogIds);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TEMPLATE, "id", filter.toArray());
        Map<Long, String> dimNumbers = new HashMap<>();
        // The id-to-number map is built once per call, because scenario parameters give the
        // dimension by id while templates key dimensions by number.
        loadModuleAllDimensionMetas(moduleId).values().forEach(d -> dimNumbers.put(d.getId(), d.getNumber()));
        List<Template> templates = new ArrayList<>();
        for (DynamicObject row : rows) {
            Template template = toTemplate(row);
            // Filtering happens in Java after loading, not in the query.
            if (matches(template, filterTypes, filterParams, dimNumbers)) {
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * 按情景过滤：模板在该维度（视点或页面）上限定了成员时，须包含所给成员；未限定的模板都符合
     */
    private static boolean matches(Template template, int[] filterTypes, Object[][] filterParams,
            Map<Long, String> dimNumbers) {
        // A null type array accepts every template.
        if (filterTypes == null) {
            return true;
        }
        for (int i = 0; i < filterTypes.length; i++) {
            // Only scenario-type entries that have a parameter row are checked; other types and
            // missing rows are skipped rather than treated as a mismatch.
            if (filterTypes[i] != FILTER_BY_SCENARIO || filterParams == null || filterParams.length <= i) {
                continue;
            }
            // Both parameters are parsed from their string form, so Long, Integer or numeric
            // strings all work; an unknown dimension id yields a null number, which finds no
            // entry, so the template passes.
            String dimNumber = dimNumbers.get(Long.valueOf(filterParams[i][0].toString()));
            Long memberId = Long.valueOf(filterParams[i][1].toString());
            Long viewpoint = template.getViewpoint().get(dimNumber);
            List<Long> page = template.getPageDim().get(dimNumber);
            // Rejects when the viewpoint names another member or the page list lacks it. For
            // example, viewpoint 55 with memberId 56 fails, and an empty page list rejects every
            // member. A dimension absent from both maps, or with a null viewpoint, passes.
            if (viewpoint != null && !viewpoint.equals(memberId) || page != null && !page.contains(memberId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 模板的维度信息：页面维、视点维、各页签行列维与维度位置类型，模板不存在时为 null
     */
    public static Template loadDimMemberFromTemplate(Long templateId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE);
        return row == null ? null : toTemplate(row);
    }

    private static Template toTemplate(DynamicObject row) {
        Template template = new Template();
        template.setId(row.getLong("id"));
        template.setNumber(row.getString("number"));
        template.setName(row.getString("name"));
        DynamicObject catalog = row.getDynamicObject("templatecatalog");
        // A template without a catalog gets a null catalog id, which the catalog walk stops on at
        // once.
        template.setCatalogId(catalog == null ? null : (Long) catalog.getPkValue());
        for (DynamicObject dim : row.getDynamicObjectCollection("tmpldims")) {
            String dimNumber = dim.getString("dimnumber");
            int posType = dim.getInt("postype");
            List<Long> memberIds = new ArrayList<>();
            // memberids is a comma-separated list: each piece is trimmed and blank pieces are
            // skipped, so " 12, ,13" gives [12, 13]; a non-numeric piece throws
            // NumberFormatException.
            for (String id : dim.getString("memberids").split(",")) {
                if (!id.trim().isEmpty()) {
                    memberIds.add(Long.valueOf(id.trim()));
                }
            }
            // Every row records its position type, even a type that fills no other map; a repeated
            // dimension number keeps the last type.
            template.getDimTypeIndex().put(dimNumber, posType);
            if (posType == POS_VIEWPOINT) {
                // Only the first id is kept for a viewpoint, and null when there are none.
                template.getViewpoint().put(dimNumber, memberIds.isEmpty() ? null : memberIds.get(0));
            } else if (posType == POS_PAGE) {
                template.getPageDim().put(dimNumber, memberIds);
            } else if (posType == POS_ROW || posType == POS_COL) {
                int sheet = dim.getInt("sheet");
                // Pads the list with empty positions up to this sheet index, so sheet 2 on an
                // empty list adds three positions, for sheets 0, 1 and 2.
                while (template.getTmplDimPositions().size() <= sheet) {
                    template.getTmplDimPositions().add(new TmplDimPosition());
                }
                TmplDimPosition position = template.getTmplDimPositions().get(sheet);
                (posType == POS_ROW ? position.getRowDim() : position.getColDim()).put(dimNumber, memberIds);
            }
        }
        return template;
    }
}
