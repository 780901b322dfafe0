/*
 * Shares task status between running tasks and the screens. consume puts a JSON snapshot in the
 * cache under "FSA|" plus the task id for thirty minutes, and taskEnd also stores the snapshot
 * with the result in the sync task record. Cancellation is a set of task-id strings guarded by one
 * lock object per id, so markTaskCancel and runUnlessCancel exclude each other for the same task.
 * taskEnd clears both the mark and the lock.
 */
package kd.data.fsa.engine.task.status;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.event.IWorkTaskStatusEvent;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * 工作任务状态消费：状态快照写入缓存 "FSA|"+任务ID，任务结束时快照与结果也写入同步任务记录；
 * 任务取消标记由界面设置，运行中的任务在写入前检查。
 */
public class FSAWorkTaskStatusConsumer {
    /**
     * One shared instance per JVM, so the cancel marks and locks are kept only in this process's
     * memory.
     */
    private static final FSAWorkTaskStatusConsumer INSTANCE = new FSAWorkTaskStatusConsumer();

    /**
     * 快照在缓存中的存活时间（秒）
     */
    private static final int STATUS_TTL = 30 * 60;

    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    /**
     * Ids are stored as strings, so 42L and "42" name the same task.
     */
    private final Set<String> cancelTaskIds = ConcurrentHashMap.newKeySet();

    /**
     * 任务的锁：取消标记与任务的写入互斥
     */
    private final Map<String, Object> taskLocks = new ConcurrentHashMap<>();

    public static FSAWorkTaskStatusConsumer getInstance() {
        return INSTANCE;
    }

    public static String buildStatusKey(Object taskId) {
        return "FSA|" + taskId;
    }

    private Object taskLock(Object taskId) {
        // Creates the lock on first use; computeIfAbsent gives every caller with the same id text
        // the same object.
        return taskLocks.computeIfAbsent(String.valueOf(taskId), k -> new Object());
    }

    /**
     * 标记任务取消，任务ID可为 Long 或其文本；等待任务正在进行的写入结束，此后任务不再写入
     */
    public void markTaskCancel(Object taskId) {
        synchronized (taskLock(taskId)) {
            cancelTaskIds.add(String.valueOf(taskId));
        }
    }

    public boolean isTaskCancel(Object taskId) {
        return cancelTaskIds.contains(String.valueOf(taskId));
    }

    /**
     * 任务未取消时执行写入（日志、数据、版本）并返回 true，已取消时不执行并返回 false
     */
    public boolean runUnlessCancel(Object taskId, Runnable write) {
        synchronized (taskLock(taskId)) {
            // The check and the write happen under one lock, so a task cancelled before this point
            // does no write.
            if (isTaskCancel(taskId)) {
                return false;
            }
            write.run();
            return true;
        }
    }

    /**
     * 运行中的状态快照
     */
    public void consume(IWorkTaskStatusEvent status) {
        // Each call replaces the previous snapshot, and the thirty-minute expiry starts again.
        cache.put(buildStatusKey(status.getTaskId()), status.toJSONArray().toJSONString(), STATUS_TTL);
    }

    /**
     * 任务结束：保存最后的快照与任务状态；缓存中的最后快照让打开的监控界面看到任务结束，取消标记清除
     */
    public void taskEnd(IWorkTaskStatusEvent status, FSAStatusEnum result) {
        // The record is written first and the cache second, and the cancel mark is cleared only
        // after both have been written.
        FSASyncTaskLogHelper.updateSyncTask(status.getTaskId(), result, status.toJSONArray().toJSONString());
        consume(status);
        cancelTaskIds.remove(String.valueOf(status.getTaskId()));
        taskLocks.remove(String.valueOf(status.getTaskId()));
    }
}
