/*
 * Manages fsa_dataversion records, which tie a sync parameter to timestamp-based version numbers
 * with dimension and member entries. getVersionToDateLong issues the numbers, and saveVersion
 * creates or rewrites a record under one. The readers list either enabled or all versions, newest
 * first. The delete methods remove version records; deleteVersionAndData first clears those
 * versions' rows from the data table.
 */
package kd.data.fsa.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.common.constant.FSACommonConstant;

/**
 * 数据版本：版本号、版本记录（维度及成员）和版本数据的删除
 */
public class FSADataversionUtils {
    private static final String ENTITY = "fsa_dataversion";
    /**
     * Last epoch second handed out, shared by all calls in this JVM and guarded by the
     * synchronized method.
     */
    private static long lastSecond;

    /**
     * 以当前时间 yyyyMMddHHmmss 生成版本号；该秒已用过时取下一个未用的秒，保证版本号不重复
     */
    public static synchronized Long getVersionToDateLong() {
        // Two calls within one clock second get consecutive seconds S and S+1, because
        // lastSecond+1 beats the clock; after a burst, the numbers run ahead of the clock until it
        // catches up.
        lastSecond = Math.max(System.currentTimeMillis() / 1000, lastSecond + 1);
        // Formatted in the JVM's default time zone; the 14-digit result fits in a long.
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(lastSecond * 1000)));
    }

    /**
     * 取数参数的启用版本，新版本在前，去掉禁用的版本；useLatest 为 true 时只取最新版本
     */
    public static List<Long> getEnableVersion(Long syncParamId, Set<Long> bannedVersions, Boolean useLatest) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "version",
                new QFilter("refparam", "=", syncParamId)
                        .and("status", "=", FSAStatusEnum.ENABLE.getCodeString()).toArray(), "version desc");
        List<Long> versions = new ArrayList<>();
        for (DynamicObject row : rows) {
            long version = row.getLong("version");
            // Banned versions are removed before the newest is picked, so useLatest returns the
            // newest version that is not banned.
            if (bannedVersions == null || !bannedVersions.contains(version)) {
                versions.add(version);
            }
        }
        // An empty or single-element list is returned as is.
        if (Boolean.TRUE.equals(useLatest) && versions.size() > 1) {
            return new ArrayList<>(versions.subList(0, 1));
        }
        return versions;
    }

    /**
     * 取数参数的版本记录（版本、创建时间、状态），新版本在前
     */
    public static DynamicObjectCollection getInfoBySyncParamId(Long syncParamId) {
        return QueryServiceHelper.query(ENTITY, "version,createtime,status",
                new QFilter("refparam", "=", syncParamId).toArray(), "version desc");
    }

    /**
     * 版本记录及其维度成员，无此版本时返回 null
     */
    public static DynamicObject getVersionEntryInfo(long version) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("version", "=", version).toArray());
    }

    /**
     * 新建启用的版本记录，或更新已有版本的维度成员（维度名称 → 成员名称）
     */
    public static void saveVersion(Long syncParamId, Long version, Map<String, ? extends Collection<String>> dimMembers) {
        // The lookup uses the version number alone; when a record exists, its refparam, status and
        // creation time are left unchanged.
        DynamicObject versionObj = getVersionEntryInfo(version);
        if (versionObj == null) {
            versionObj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            versionObj.set("version", version);
            versionObj.set("refparam", syncParamId);
            versionObj.set("status", FSAStatusEnum.ENABLE.getCodeString());
            versionObj.set("createtime", new Date());
        }
        DynamicObjectCollection entry = versionObj.getDynamicObjectCollection("entryentity");
        // Old dimension rows are cleared so the entries match the given map exactly, in its
        // iteration order.
        entry.clear();
        for (Map.Entry<String, ? extends Collection<String>> dim : dimMembers.entrySet()) {
            DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
            row.set("dimname", dim.getKey());
            DynamicObjectCollection members = row.getDynamicObjectCollection("subentryentity");
            for (String member : dim.getValue()) {
                DynamicObject memberRow = new DynamicObject(members.getDynamicObjectType());
                memberRow.set("membername", member);
                members.add(memberRow);
            }
            entry.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{versionObj});
    }

    /**
     * 删除数据表中这些版本的数据，再删除版本记录
     */
    public static void deleteVersionAndData(String tableNumber, Long syncParamId, Set<Long> versions) {
        String entityName = FSACommonConstant.buildEntityName(tableNumber);
        // Data rows are deleted only when the data table's entity exists; the version records are
        // deleted either way.
        if (MetadataDao.checkNumber(entityName)) {
            DeleteServiceHelper.delete(entityName, new QFilter("version", "in", versions).toArray());
        }
        // Only this parameter's records with those versions are removed.
        DeleteServiceHelper.delete(ENTITY, new QFilter("refparam", "=", syncParamId)
                .and("version", "in", versions).toArray());
    }

    /**
     * 删除这些取数参数的版本记录
     */
    public static void deleteWithParamId(Collection<Long> syncParamIds) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("refparam", "in", syncParamIds).toArray());
    }
}
