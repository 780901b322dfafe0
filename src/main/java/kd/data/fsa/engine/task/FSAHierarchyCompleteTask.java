/*
 * Completes hierarchy for one version. complete opens a sync log, puts a status snapshot in the
 * cache and adds the row count returned by FSABcmSyncPlan.completeHierarchy to status counter 4.
 * execute then records the elapsed time, marks the log successful and ends the task through the
 * shared status consumer. When afterSync is true, complete runs under the consumer's cancel lock;
 * if the task is already cancelled, the version and its data are deleted and the task ends as
 * terminated. Errors go to onError, which updates the log only if complete has created it.
 */
package kd.data.fsa.engine.task;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * 层级补齐任务：同步任务组的最后一步，也可对失败的补齐再次执行。补齐本版本数据中缺少的上级成员行，
 * 结果写入补齐日志，并以最终状态结束同步任务；任务组的补齐在任务已取消时不再执行，删除本版本及其数据。
 */
public class FSAHierarchyCompleteTask extends IDataAbstractWorkTask {
    private final FSAWorkTaskMeta meta;
    private final IDataSimpleWorkTaskStatisticStatus status;
    private final FSAWorkTaskStatusConsumer consumer = FSAWorkTaskStatusConsumer.getInstance();
    /**
     * 同步任务组提交的补齐随任务取消；再次执行失败的补齐时不看取消标记
     */
    private final boolean afterSync;
    private Long logId;

    public FSAHierarchyCompleteTask(FSAWorkTaskMeta meta) {
        // The public constructor, the one the factory uses, sets afterSync to false, so this task
        // never checks the cancel mark.
        this(meta, new IDataSimpleWorkTaskStatisticStatus(meta.getTaskId()), false);
    }

    /**
     * The caller passes in the status object, so counters and timing go onto that status rather
     * than a new one.
     */
    FSAHierarchyCompleteTask(FSAWorkTaskMeta meta, IDataSimpleWorkTaskStatisticStatus status, boolean afterSync) {
        super(meta.getTaskId());
        this.meta = meta;
        this.status = status;
        this.afterSync = afterSync;
    }

    @Override
    protected void execute() {
        long start = System.currentTimeMillis();
        if (!afterSync) {
            complete();
        } else if (!consumer.runUnlessCancel(getTaskId(), this::complete)) {
            FSADataversionUtils.deleteVersionAndData(meta.getTableNumber(), meta.getSyncParamId(),
                    Collections.singleton(meta.getVersion()));
            status.end(true, ResManager.loadKDString("任务已终止。", "FSAHierarchyCompleteTask_0", "data-fsa-formplugin"));
            consumer.taskEnd(status, FSAStatusEnum.TERMINATE);
            return;
        }
        status.addTaskExecutionTime(System.currentTimeMillis() - start);
        // logId is always set here, because both paths that reach this line have run complete.
        FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.SUCCESS, null);
        status.end(false, null);
        consumer.taskEnd(status, FSAStatusEnum.SUCCESS);
    }

    private void complete() {
        logId = FSASyncTaskLogHelper.createSyncLog(getTaskId(), meta.getSyncParamId(),
                FSAWorkTaskTypeEnum.Hierarchy_Complete_Task);
        consumer.consume(status);
        // Status counter 4 receives the number returned for the completed version.
        status.addTaskProcRec(4, new FSABcmSyncPlan(meta.getSyncParamId(), meta.getTableNumber(), Collections.emptyMap())
                .completeHierarchy(meta.getVersion()));
    }

    @Override
    protected void onError(Throwable e) {
        if (logId != null) {
            FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.FAILURE, e.getMessage());
        }
        status.end(true, e.getMessage());
        consumer.taskEnd(status, FSAStatusEnum.FAILURE);
    }
}
