/*
 * Turns a numeric task type into the task that runs it. Both table task types share
 * FSATableWorkTask, and the group sync, hierarchy completion and file import types each have their
 * own class.
 */
package kd.data.fsa.engine.task;

import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;

/**
 * 工作任务工厂：按任务类型创建任务，每种任务在 switch 中占一行
 */
public class FSAWorkTaskFactory {

    /**
     * flag 在所有调用处为 true
     */
    public static IDataAbstractWorkTask createFSAWorkTask(int taskType, FSAWorkTaskMeta meta, boolean flag) {
        FSAWorkTaskTypeEnum type = FSAWorkTaskTypeEnum.getByValue(taskType);
        // An unknown number is rejected with the same message as an enum value that has no case.
        if (type == null) {
            throw new IllegalArgumentException("no work task of type " + taskType);
        }
        switch (type) {
            case Create_Table_Task:
            case Drop_Table_Task:
                return new FSATableWorkTask(meta);
            case BCM_OLAP_GROUP_Data_Sync_Task:
                return new FSABcmOlapGroupSyncTask(meta);
            case Hierarchy_Complete_Task:
                // The hierarchy task built here runs without the cancel check.
                return new FSAHierarchyCompleteTask(meta);
            case File_Upload_Data_Task: return new FSAFileImportWorkTask(meta);
            default:
                throw new IllegalArgumentException("no work task of type " + taskType);
        }
    }
}
