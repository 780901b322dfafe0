/*
 * Records the life of a report-data sync run: a task row and its log rows are created in the
 * processing state and later moved to another status. The create methods save at once and return
 * the generated key, so a task must exist before its logs, which point to it through datasynctask.
 * The update methods reload the row by id and do nothing if it no longer exists.
 */
package kd.data.fsa.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;

/**
 * 同步任务和同步日志记录
 */
public class FSASyncTaskLogHelper {

    /**
     * 新建执行中的同步任务，返回任务 id
     */
    public static Long createSyncTask(Long syncParamId, String version, FSAWorkTaskTypeEnum taskType) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("fsa_rptdata_synctask");
        task.set("rptdatasyncparam", syncParamId);
        task.set("version", version);
        task.set("tasktype", String.valueOf(taskType.getValue()));
        task.set("status", FSAStatusEnum.PROCESSING.getCodeString());
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The key is read after saving, since the save assigns it; the cast expects the entity key
        // to be a Long.
        return (Long) task.getPkValue();
    }

    /**
     * 新建同步任务下执行中的同步日志，返回日志 id
     */
    public static Long createSyncLog(Long taskId, Long syncParamId, FSAWorkTaskTypeEnum taskType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fsa_rptdata_synclog");
        log.set("datasynctask", taskId);
        log.set("datasyncparam", syncParamId);
        log.set("tasktype", String.valueOf(taskType.getValue()));
        log.set("status", FSAStatusEnum.PROCESSING.getCodeString());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return (Long) log.getPkValue();
    }

    /**
     * 更新同步任务状态，statusInfo 非空时保存为任务统计信息
     */
    public static void updateSyncTask(Long taskId, FSAStatusEnum status, String statusInfo) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "fsa_rptdata_synctask");
        if (task != null) {
            task.set("status", status.getCodeString());
            if (statusInfo != null) {
                // A null statusInfo keeps whatever statistics were stored before instead of
                // clearing them.
                task.set("staticstatus_info_tag", statusInfo);
            }
            SaveServiceHelper.update(task);
        }
    }

    /**
     * 更新同步日志状态和信息
     */
    public static void updateSyncLog(Long logId, FSAStatusEnum status, String message) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "fsa_rptdata_synclog");
        if (log != null) {
            log.set("status", status.getCodeString());
            // Unlike the task update, the message is always written, so a null message clears the
            // previous one.
            log.set("message", message);
            SaveServiceHelper.update(log);
        }
    }
}
