package kd.data.fsa.engine.task;

import java.util.Collections;

import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * 层级补齐任务：同步任务组的最后一步，也可对失败的补齐再次执行。补齐本版本数据中缺少的上级成员行，
 * 结果写入补齐日志，并以最终状态结束同步任务。
 */
public class FSAHierarchyCompleteTask extends IDataAbstractWorkTask {
    private final FSAWorkTaskMeta meta;
    private final IDataSimpleWorkTaskStatisticStatus status;
    private final FSAWorkTaskStatusConsumer consumer = FSAWorkTaskStatusConsumer.getInstance();
    private Long logId;

    public FSAHierarchyCompleteTask(FSAWorkTaskMeta meta) {
        this(meta, new IDataSimpleWorkTaskStatisticStatus(meta.getTaskId()));
    }

    FSAHierarchyCompleteTask(FSAWorkTaskMeta meta, IDataSimpleWorkTaskStatisticStatus status) {
        super(meta.getTaskId());
        this.meta = meta;
        this.status = status;
    }

    @Override
    protected void execute() {
        logId = FSASyncTaskLogHelper.createSyncLog(getTaskId(), meta.getSyncParamId(),
                FSAWorkTaskTypeEnum.Hierarchy_Complete_Task);
        consumer.consume(status);
        long start = System.currentTimeMillis();
        long completed = new FSABcmSyncPlan(meta.getSyncParamId(), meta.getTableNumber(), Collections.emptyMap())
                .completeHierarchy(meta.getVersion());
        status.addTaskProcRec(4, completed);
        status.addTaskExecutionTime(System.currentTimeMillis() - start);
        FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.SUCCESS, null);
        status.end(false, null);
        consumer.taskEnd(status, FSAStatusEnum.SUCCESS);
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
