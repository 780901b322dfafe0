/*
 * Deletes the chosen data versions, grouped by fetch parameter, so
 * FSADataversionUtils.deleteVersionAndData runs once per parameter with that parameter's table and
 * all of its version numbers. The maps keep insertion order, so deletions follow the order in
 * which each parameter first appears in the list.
 */
package kd.data.fsa.engine.task;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.data.fsa.model.gdt.FSADataVersionModel;
import kd.data.fsa.utils.FSADataversionUtils;

/**
 * 数据版本清理：删除所选版本的版本记录及其在取数参数数据表中的数据
 */
public class FSADavaVersionCleanTask {

    public void cleanVersion(List<FSADataVersionModel> versions) {
        // 按取数参数分组，每个参数的数据表一次删除
        Map<Long, Set<Long>> versionsByParam = new LinkedHashMap<>();
        Map<Long, String> tableByParam = new LinkedHashMap<>();
        for (FSADataVersionModel version : versions) {
            versionsByParam.computeIfAbsent(version.getSyncParamId(), k -> new LinkedHashSet<>()).add(version.getVersion());
            // If versions of one parameter carry different table numbers, the last one in the list
            // is used.
            tableByParam.put(version.getSyncParamId(), version.getTableNumber());
        }
        for (Map.Entry<Long, Set<Long>> entry : versionsByParam.entrySet()) {
            FSADataversionUtils.deleteVersionAndData(tableByParam.get(entry.getKey()), entry.getKey(), entry.getValue());
        }
    }
}
