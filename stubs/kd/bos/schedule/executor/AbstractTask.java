// Stand-in for the platform scheduler's task base (host program, not rebuilt): a job's class, run by the
// scheduler (kd.bos.schedule.executor.TaskRunner) with the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
