package kd.data.fsa.formplugin;

import java.util.concurrent.CountDownLatch;

import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.IDataWorkTaskManager;

/**
 * Holds the work-task pool's only worker until released: the pool is cut to one worker, so work submitted
 * meanwhile waits in the queue and then runs in submission order. close() releases it and gives the pool its
 * start sizes back.
 */
final class PoolBlocker extends IDataAbstractWorkTask implements AutoCloseable {
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);

    private PoolBlocker() {
        super(0L);
    }

    static PoolBlocker submit() {
        IDataWorkTaskManager.getInstance().reset(1, 0);
        PoolBlocker blocker = new PoolBlocker();
        IDataWorkTaskManager.getInstance().submit(blocker);
        return blocker;
    }

    @Override
    protected void execute() throws InterruptedException {
        started.countDown();
        released.await();
    }

    /** Waits until the worker runs this blocker: everything submitted before it has run. */
    void awaitStarted() throws InterruptedException {
        started.await();
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        release();
        IDataWorkTaskManager.getInstance().reset(1, 2);
    }
}
