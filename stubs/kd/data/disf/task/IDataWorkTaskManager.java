// Stand-in for the sibling framework's work-task manager (outside code, not to be had here): a process-wide
// thread pool of (threadPoolCoefficient x processors) workers running submitted tasks in the background, and the
// most threads one task may split into (maxParallelThreadCoefficient x processors). awaitIdle lets the console
// and tests wait until every submitted task, including those submitted by running tasks, has ended.
package kd.data.disf.task;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IDataWorkTaskManager {
    private static final int CPUS = Runtime.getRuntime().availableProcessors();
    private static final IDataWorkTaskManager INSTANCE = new IDataWorkTaskManager();

    private final ThreadPoolExecutor pool;
    private volatile int maxParallelThreads = CPUS;
    private int running;

    private IDataWorkTaskManager() {
        int size = Math.max(2, 2 * CPUS);
        pool = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "work-task");
            t.setDaemon(true);
            return t;
        });
    }

    public static IDataWorkTaskManager getInstance() {
        return INSTANCE;
    }

    /** Runs the task in the background; returns at once. */
    public Future<?> submit(IDataAbstractWorkTask task) {
        synchronized (this) {
            running++;
        }
        try {
            return pool.submit(() -> {
                try {
                    task.run();
                } finally {
                    ended();
                }
            });
        } catch (RuntimeException ex) {
            ended();
            throw ex;
        }
    }

    private synchronized void ended() {
        running--;
        notifyAll();
    }

    /** Resizes the pool and the split limit; queued tasks stay queued. */
    public synchronized void reset(int maxParallelThreadCoefficient, int threadPoolCoefficient) {
        maxParallelThreads = Math.max(1, maxParallelThreadCoefficient * CPUS);
        int size = Math.max(1, threadPoolCoefficient * CPUS);
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
    }

    public int getMaxParallelThreads() {
        return maxParallelThreads;
    }

    /** Waits until no submitted task is queued or running; false when the timeout came first. */
    public synchronized boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
