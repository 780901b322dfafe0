/*
 * Holds a scheme report's custom filter settings in the three IDataBaseModel slots: v1 is the
 * period type id, v2 maps a row id to its filter row of org ids and a start and end period, and v3
 * maps a list of user ids to a row id. getUserFilter resolves a user through the transient
 * userFilterRowIndexs reverse index, rebuilt from v3 when it is missing. Settings come either from
 * a DynamicObjectCollection, which also assigns ids to new rows, or from a value array via
 * updateValueArray. The getters carry serialize=false, so JSON output goes through the base
 * model's values rather than these accessors.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.data.disf.model.impl.IDataBaseModel;
import kd.data.disf.utils.IDataValueUtil;

public class FSASchemeRptCustomFilterSetting extends IDataBaseModel<Long, Map<Long, FSASchemeRptCustomFilterSetting.FSASchemeRptCustomFilterRow>, Map<List<Long>, Long>> {

    private static final long serialVersionUID = -6794935397184896872L;
    /**
     * Reverse index from user id to row id derived from v3; being transient it is null after
     * deserialization until rebuilt.
     */
    private transient Map<Long, Long> userFilterRowIndexs;

    /**
     * One filter row: v1 is the org id list, v2 the start period id, v3 the end period id.
     */
    public static class FSASchemeRptCustomFilterRow extends IDataBaseModel<List<Long>, Long, Long> {

        public static final long serialVersionUID = 6938002623591215917L;

        public FSASchemeRptCustomFilterRow() {
        }

        /**
         * 转换方法
         *
         * @param filterOrg     过滤组织
         * @param startPeriodId 开始期间
         * @param endPeriodId   结束期间
         */
        public FSASchemeRptCustomFilterRow(List<Long> filterOrg, Long startPeriodId, Long endPeriodId) {
            this.v1 = filterOrg;
            this.v2 = startPeriodId;
            this.v3 = endPeriodId;
        }

        public FSASchemeRptCustomFilterRow(JSONArray jsonArray) {
            super(jsonArray);
        }

        @Override
        protected void updateValueArray(Object[] values) {
            // Value array layout: index 0 a JSON array of org ids, or null when absent, index 1
            // the start period, index 2 the end period.
            JSONArray jsonArray = getJSONArray(values, 0);
            v1 = jsonArray != null ? jsonArray.toJavaList(Long.class) : null;
            v2 = getLong(values, 1);
            v3 = getLong(values, 2);
        }

        /**
         * 获得过滤组织
         * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
         *
         * @return 过滤组织
         */
        @JSONField(serialize = false)
        @JsonIgnore
        public List<Long> getFilterOrg() {
            return v1;
        }

        /**
         * 设置 过滤组织
         *
         * @param filterOrg 过滤组织
         */
        public void setFilterOrg(List<Long> filterOrg) {
            this.v1 = filterOrg;
        }

        /**
         * 获得开始期间
         * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
         *
         * @return 开始期间
         */
        @JSONField(serialize = false)
        @JsonIgnore
        public Long getStartPeriodId() {
            return v2;
        }

        /**
         * 设置 开始期间
         *
         * @param startPeriodId 开始期间
         */
        public void setStartPeriodId(Long startPeriodId) {
            this.v2 = startPeriodId;
        }

        /**
         * 获得 结束期间
         * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
         *
         * @return 结束期间
         */
        @JSONField(serialize = false)
        @JsonIgnore
        public Long getEndPeriodId() {
            return v3;
        }

        /**
         * 设置 结束期间
         *
         * @param endPeriodId 结束期间
         */
        public void setEndPeriodId(Long endPeriodId) {
            this.v3 = endPeriodId;
        }

    }

    /**
     * 获得 过滤行信息
     * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
     *
     * @return 过滤行信息
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public Map<Long, FSASchemeRptCustomFilterRow> getFilterRowMap() {
        return v2;
    }

    /**
     * 设置 过滤行信息，不包含用户对应信息
     *
     * @param filterRowMap 过滤行信息
     */
    public void setFilterRowMap(Map<Long, FSASchemeRptCustomFilterRow> filterRowMap) {
        this.v2 = filterRowMap;
    }

    /**
     * 获得 用户过滤行索引
     * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
     *
     * @return 用户过滤行索引
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public Map<Long, Long> getUserFilterRowIndexs() {
        return userFilterRowIndexs;
    }

    /**
     * 设置 用户过滤行索引
     *
     * @param userFilterRowIndexs 用户过滤行索引
     */
    public void setUserFilterRowIndexs(Map<Long, Long> userFilterRowIndexs) {
        this.userFilterRowIndexs = userFilterRowIndexs;
    }

    /**
     * 获得 期间类型ID
     * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
     *
     * @return 期间类型ID
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public Long getPeriodType() {
        return v1;
    }

    /**
     * 设置 期间类型ID
     *
     * @param periodType 期间类型ID
     */
    public void setPeriodType(Long periodType) {
        this.v1 = periodType;
    }


    public FSASchemeRptCustomFilterRow getRowByID(long rowID) {
        // An unknown row id gives null.
        return v2.get(rowID);
    }


    public FSASchemeRptCustomFilterRow getUserFilter(Long userId) {
        // 用户索引为瞬时字段，反序列化后需要重建
        if (userFilterRowIndexs == null && v3 != null) {
            rebuildUserFilterIndexMap();
        }
        if (userFilterRowIndexs == null || v2 == null) {
            return null;
        }
        // A user found in no row gives a null row id, and looking up that null key in the HashMap
        // built by this class returns null.
        return v2.get(userFilterRowIndexs.get(userId));
    }


    public FSASchemeRptCustomFilterSetting() {
    }

    /**
     * 根据对象集合解析行信息
     *
     * @param res 高级查询对象集合
     */
    public FSASchemeRptCustomFilterSetting(DynamicObjectCollection res) {
        // v3 is a LinkedHashMap here so that rebuildUserFilterIndexMap walks rows in collection
        // order.
        v2 = new HashMap<>(10);
        userFilterRowIndexs = new HashMap<>(10);
        v3 = new LinkedHashMap<>(res.size());
        for (DynamicObject dy : res) {
            Long rowId = (Long) dy.get("id");
            DynamicObjectCollection users = (DynamicObjectCollection) dy.get("user");
            DynamicObjectCollection orgs = (DynamicObjectCollection) dy.get("org");
            // Both period references are read without null checks, so every row must have begin
            // and end periods.
            Long beginPeriodId = ((DynamicObject) dy.get("begin_period")).getLong("id");
            Long endPeriodId = ((DynamicObject) dy.get("end_period")).getLong("id");
            // A row id of 0 marks an unsaved row: it gets a generated id, written back to the
            // DynamicObject so the caller's collection and this map agree.
            if (rowId == 0) {
                rowId = ID.genLongId();
                dy.set("id", rowId);
            }
            List<Long> userIds = new ArrayList<>(users.size());
            for (int i = 0; i < users.size(); i++) {
                // Takes the long at property index 2 of each multi-select entry as the user id;
                // the org ids below are read the same way.
                userIds.add(users.get(i).getLong(2));
            }
            List<Long> orgIds = new LinkedList<>();
            for (int i = 0; i < orgs.size(); i++) {
                orgIds.add(orgs.get(i).getLong(2));
            }
            v2.put(rowId, new FSASchemeRptCustomFilterRow(orgIds, beginPeriodId, endPeriodId));
            // Rows with identical user lists share one v3 key, so the later row replaces the
            // earlier mapping while both rows stay in v2.
            v3.put(userIds, rowId);
        }
        rebuildUserFilterIndexMap();
    }

    public FSASchemeRptCustomFilterSetting(Long periodType) {
        this.v1 = periodType;
    }

    /**
     * 获得 用户过滤组织列表
     * <pre>此属性需要序列化时务必添加{@link JSONField}注解：<code>@JSONField(serialize=false) @JsonIgnore</code></pre>
     *
     * @return 用户过滤组织列表
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public Map<List<Long>, Long> getUserOrgFilterList() {
        return v3;
    }

    /**
     * 设置 用户过滤组织列表
     *
     * @param userOrgFilterList 用户过滤组织列表
     */
    public void setUserOrgFilterList(Map<List<Long>, Long> userOrgFilterList) {
        this.v3 = userOrgFilterList;
    }

    private void rebuildUserFilterIndexMap() {
        // Later entries win for a user in several lists: with v3 {[7,8]→100, [8,9]→200}, the index
        // becomes {7→100, 8→200, 9→200}.
        userFilterRowIndexs = new HashMap<>(v3.size());
        for (Map.Entry<List<Long>, Long> en : v3.entrySet()) {
            for (Long userId : en.getKey()) {
                userFilterRowIndexs.put(userId, en.getValue());
            }
        }
    }

    @Override
    protected void updateValueArray(Object[] values) {
        // Value array layout: index 0 the period type, index 1 a JSON object from row id to row,
        // and index 2 a JSON object whose keys are user id arrays as text, such as "[7,8]" mapped
        // to 100.
        this.v1 = getLong(values, 0);
        v2 = new HashMap<>(10);
        JSONObject jsonObject = IDataValueUtil.getJSONObject(values, 1);
        if (jsonObject != null) {
            for (Object en : jsonObject.toJavaObject(Map.class).entrySet()) {
                Map.Entry entry = (Map.Entry) en;
                // Each row value is turned into a FSASchemeRptCustomFilterRow, whose own
                // updateValueArray reads its three fields.
                v2.put(IDataValueUtil.getLong(entry.getKey()), IDataValueUtil.toBasePropObject(entry.getValue(), FSASchemeRptCustomFilterRow.class));
            }
        }
        // A plain HashMap here, so when a user is in several lists, which row the rebuilt index
        // keeps depends on hash order rather than the original row order.
        v3 = new HashMap<>(10);
        jsonObject = IDataValueUtil.getJSONObject(values, 2);
        if (jsonObject != null) {
            for (Object en : jsonObject.toJavaObject(Map.class).entrySet()) {
                Map.Entry entry = (Map.Entry) en;
                // The key text is parsed back into a List<Long>, which then serves as the user
                // list key.
                v3.put(JSON.parseArray(entry.getKey().toString(), Long.class), IDataValueUtil.getLong(entry.getValue()));
            }
        }
    }


}
