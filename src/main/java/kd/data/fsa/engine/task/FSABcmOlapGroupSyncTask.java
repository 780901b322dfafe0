/*
 * Drives one multidimensional sync as a group task. execute parses the parameter, builds an
 * FSABcmSyncPlan and optionally clears the target version. It then creates one BatchTask per batch
 * filter; each constructor queries the cube immediately, in this thread. Only after all queries
 * are done are the batches submitted to run in parallel. All batches share the status object and
 * the remaining counter. The batch that drops the counter to zero does the wrap-up: it records the
 * version or deletes the written data, and may submit the hierarchy-complete task with the same
 * status.
 */
package kd.data.fsa.engine.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;

import kd.bcm.olap.OlapCubeServer;
import kd.bos.dataentity.resource.ResManager;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.model.sync.FSADataSyncTaskDimFilterModel;
import kd.data.fsa.model.sync.FSADataSyncTaskMemberModel;
import kd.data.fsa.model.sync.FSADataSyncTaskParamModel;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * 多维数据同步任务组：按取数参数的维度过滤与本次必录条件确定各源维度的成员，按拆分维度的成员拆成批次，
 * 查询各批次的多维库单元格并全部计入进度总数，各批次并行写入数据表；最后一个批次结束后记录版本并提交层级补齐任务。
 * 状态快照在任务创建时即写入缓存 "FSA|"+任务ID；取消后不再写日志、数据和版本。
 */
public class FSABcmOlapGroupSyncTask extends IDataAbstractWorkTask {
    private final FSAWorkTaskMeta meta;
    private final FSAWorkTaskStatusConsumer consumer = FSAWorkTaskStatusConsumer.getInstance();
    private final IDataSimpleWorkTaskStatisticStatus status;
    /**
     * Count of batches not yet ended; it is set before any batch is submitted, so an
     * early-finishing batch cannot reach zero too soon.
     */
    private final AtomicInteger remaining = new AtomicInteger();
    /**
     * Last error message from any batch. It is volatile because batches end on worker threads, and
     * any non-null value makes the wrap-up discard the version.
     */
    private volatile String failure;
    /**
     * plan and param are set in execute and are read later by the batches and the wrap-up.
     */
    private FSABcmSyncPlan plan;
    private FSADataSyncTaskParamModel param;

    public FSABcmOlapGroupSyncTask(FSAWorkTaskMeta meta) {
        super(meta.getTaskId());
        this.meta = meta;
        this.status = new IDataSimpleWorkTaskStatisticStatus(meta.getTaskId());
        // Publishing the status at construction puts the snapshot in the cache before the task
        // runs.
        consumer.consume(status);
    }

    @Override
    protected void execute() {
        // Cancelled before starting: the task ends as terminated without loading a plan or
        // touching data.
        if (consumer.isTaskCancel(getTaskId())) {
            end(true, null);
            return;
        }
        // Without a parameter detail, a default parameter with no dimension filters is used, so no
        // required members are given.
        param = meta.getParamDetail() == null ? new FSADataSyncTaskParamModel("syncParamTask", Collections.emptyList())
                : JSON.parseObject(meta.getParamDetail(), FSADataSyncTaskParamModel.class);
        plan = new FSABcmSyncPlan(meta.getSyncParamId(), meta.getTableNumber(), requiredMembers());
        if (meta.isNeedDelete()) {
            // Clears earlier rows of this version before any batch writes, so a rerun does not add
            // to old rows.
            plan.deleteVersionData(meta.getVersion());
        }
        List<BatchTask> batches = new ArrayList<>();
        // Each BatchTask constructor runs its cube query here, sequentially, and adds its cell
        // count to the total before any batch writes.
        plan.splitBatches().forEach(filter -> batches.add(new BatchTask(filter)));
        consumer.consume(status);
        remaining.set(batches.size());
        // splitBatches always returns at least one filter, so remaining starts at one or more and
        // a wrap-up always happens.
        batches.forEach(IDataWorkTaskManager.getInstance()::submit);
    }

    /**
     * 本次必录维度：源维度编码 → 成员编码
     */
    private Map<String, Set<String>> requiredMembers() {
        // Every dimension filter is collected whatever its mode; the plan only reads the entries
        // of dimensions whose stored mode is required.
        Map<String, Set<String>> members = new LinkedHashMap<>();
        if (param.getDimFilters() != null) {
            for (FSADataSyncTaskDimFilterModel dim : param.getDimFilters()) {
                Set<String> numbers = new LinkedHashSet<>();
                for (FSADataSyncTaskMemberModel member : dim.getMembers()) {
                    numbers.add(member.getNumber());
                }
                members.put(dim.getSrcDimNumber(), numbers);
            }
        }
        return members;
    }

    /**
     * 版本记录的维度成员：必录维度名称 → 成员名称
     */
    private Map<String, List<String>> versionMembers() {
        // Only required dimensions are recorded, keyed by display name with member names, unlike
        // requiredMembers, which uses source numbers.
        Map<String, List<String>> members = new LinkedHashMap<>();
        if (param.getDimFilters() != null) {
            for (FSADataSyncTaskDimFilterModel dim : param.getDimFilters()) {
                if (FSAFilterModeEnum.REQUIRED.getCodeString().equals(dim.getFilterMode())) {
                    List<String> names = new ArrayList<>();
                    dim.getMembers().forEach(m -> names.add(m.getName()));
                    members.put(dim.getDimName(), names);
                }
            }
        }
        return members;
    }

    @Override
    protected void onError(Throwable e) {
        // Reached when execute itself fails before batches exist, so the whole task ends as
        // failed.
        status.end(true, e.getMessage());
        consumer.taskEnd(status, FSAStatusEnum.FAILURE);
    }

    /**
     * 一个批次结束；最后一个批次结束时收尾
     */
    private void batchEnd(String error) {
        if (error != null) {
            failure = error;
        }
        consumer.consume(status);
        // decrementAndGet lets exactly one caller, the last batch to end, go on to the wrap-up.
        if (remaining.decrementAndGet() > 0) {
            return;
        }
        // saveVersion is skipped once any batch failed; a false result from runUnlessCancel is
        // handled like a failure, so the version is not recorded.
        if (failure != null || !consumer.runUnlessCancel(getTaskId(),
                () -> FSADataversionUtils.saveVersion(meta.getSyncParamId(), meta.getVersion(), versionMembers()))) {
            // Checked here only to choose between a terminated and a failed ending; in both cases
            // the rows written for this version are deleted.
            boolean cancelled = consumer.isTaskCancel(getTaskId());
            plan.deleteVersionData(meta.getVersion());
            end(cancelled, failure);
            return;
        }
        // The hierarchy-complete task gets this task's id, table number and version, and the same
        // status object, so progress stays in one snapshot.
        FSAWorkTaskMeta hcMeta = new FSAWorkTaskMeta(0L, 0L, meta.getKey(), getTaskId(), meta.getSyncParamId(),
                FSAWorkTaskTypeEnum.Hierarchy_Complete_Task, null, true, meta.getTableNumber(), null, null,
                meta.getVersion());
        IDataWorkTaskManager.getInstance().submit(new FSAHierarchyCompleteTask(hcMeta, status, true));
    }

    /**
     * 任务终止或失败
     */
    private void end(boolean cancelled, String failure) {
        status.end(true, cancelled ? ResManager.loadKDString("任务已终止。", "FSABcmOlapGroupSyncTask_0",
                "data-fsa-formplugin") : failure);
        consumer.taskEnd(status, cancelled ? FSAStatusEnum.TERMINATE : FSAStatusEnum.FAILURE);
    }

    /**
     * 同步批次：任务组中查询多维库，批次中合并为数据表行写入
     */
    private class BatchTask extends IDataAbstractWorkTask {
        /**
         * Stays null when the cube query failed.
         */
        private List<OlapCubeServer.Cell> cells;
        private RuntimeException queryError;
        /**
         * Set only once write starts, so onError updates a log only if one was created.
         */
        private Long logId;
        /**
         * Result of writeRows: rows written and cells ignored.
         */
        private long[] counts;

        /**
         * 进度点为单元格数：查询后计入总数，写入后计入完成数；查询失败在批次执行时记入其日志
         */
        BatchTask(Map<String, Set<String>> filter) {
            super(FSABcmOlapGroupSyncTask.this.getTaskId());
            // Query time counts toward the task's execution time even when the query fails.
            long start = System.currentTimeMillis();
            try {
                cells = FSABcmDataProvider.queryCubeData(param.getModelNumber(), filter);
                // The cell count is added to the total here and to the completed points in
                // execute, so a finished batch contributes equal amounts to both.
                status.addTaskStatisticsPoints(0, cells.size());
            } catch (RuntimeException e) {
                // The error is kept, not thrown, so the batch is still created, counted in
                // remaining, and reports the failure through its own log.
                queryError = e;
            }
            status.addTaskExecutionTime(System.currentTimeMillis() - start);
        }

        @Override
        protected void execute() {
            long start = System.currentTimeMillis();
            // If write was not run (the task was cancelled), the batch ends without an error and
            // without touching its log.
            if (!consumer.runUnlessCancel(getTaskId(), this::write)) {
                batchEnd(null);
                return;
            }
            status.addTaskStatisticsPoints(cells.size(), 0);
            // Slot 0 counts cells read, slot 1 rows written and slot 2 ignored cells; e.g. 500
            // cells merged into 120 rows with 30 ignored add 500, 120 and 30.
            status.addTaskProcRec(0, cells.size());
            status.addTaskProcRec(1, counts[0]);
            status.addTaskProcRec(2, counts[1]);
            status.addTaskExecutionTime(System.currentTimeMillis() - start);
            FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.SUCCESS, null);
            batchEnd(null);
        }

        private void write() {
            // The log is created before the stored query error is rethrown, so that failure is
            // recorded against a log by onError.
            logId = FSASyncTaskLogHelper.createSyncLog(getTaskId(), meta.getSyncParamId(),
                    FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task);
            if (queryError != null) {
                throw queryError;
            }
            counts = plan.writeRows(cells, meta.getVersion());
        }

        @Override
        protected void onError(Throwable e) {
            if (logId != null) {
                FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.FAILURE, e.getMessage());
            }
            // String.valueOf turns a null message into "null", so batchEnd still sees a failure;
            // null there means success.
            batchEnd(String.valueOf(e.getMessage()));
        }
    }
}
