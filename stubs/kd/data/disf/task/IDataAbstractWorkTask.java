// Stand-in for the sibling framework's work-task base (outside code, not to be had here): a unit of background
// work with a task id, run by IDataWorkTaskManager in a worker thread. Subclasses do the work in execute().
package kd.data.disf.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class IDataAbstractWorkTask implements Runnable {
    private static final Log LOG = LogFactory.getLog(IDataAbstractWorkTask.class);

    private final Long taskId;

    protected IDataAbstractWorkTask(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return taskId;
    }

    protected abstract void execute() throws Exception;

    /** Called with what execute() threw; the task has ended. */
    protected void onError(Throwable e) {
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            LOG.error("work task " + taskId + " failed", e);
            onError(e);
        }
    }
}
