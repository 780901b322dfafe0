/*
 * Creates or drops the data table behind a sync parameter by recording a sync task, building a
 * table work task for it and running that task on the calling thread, so the outcome is known when
 * the method returns.
 */
package kd.data.fsa.utils;

import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.FSATableWorkTask;
import kd.data.fsa.engine.task.FSAWorkTaskFactory;
import kd.data.fsa.engine.task.FSAWorkTaskMeta;

/**
 * 数据表工具：创建或删除取数参数的数据表
 */
public class FSATableUtil {

    /**
     * 以建表/删表任务创建或删除数据表，等待任务完成；失败时返回 false，原因见同步日志。
     * overwrite 为 true 时覆盖已有数据表。
     */
    public static boolean createOrDropTable(Long syncParamId, FSAWorkTaskTypeEnum taskType, String tableNumber,
                                            String tableName, boolean overwrite) {
        Long taskId = FSASyncTaskLogHelper.createSyncTask(syncParamId, null, taskType);
        FSAWorkTaskMeta meta = new FSAWorkTaskMeta(0L, 0L, String.valueOf(syncParamId), taskId, syncParamId,
                taskType, tableName, true, tableNumber, null, null, null);
        meta.setNeedDelete(overwrite);
        // The factory must return an FSATableWorkTask for this task type, otherwise the cast
        // throws; run() is called directly, not submitted to a task manager.
        FSATableWorkTask task = (FSATableWorkTask) FSAWorkTaskFactory.createFSAWorkTask(taskType.getValue(), meta, true);
        task.run();
        return task.isSuccess();
    }
}
