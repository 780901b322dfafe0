// Stand-in for the platform's scheduler (host program, not rebuilt): what it does at a fire time, on request. Given
// a schedule's number (sch_schedule), it takes the schedule's job (sch_job) and runs the job's task class with the
// job's parameters, unless the schedule or the job is disabled; given a class name, it runs that task class with
// the parameters passed.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class TaskRunner {
    private TaskRunner() {
    }

    public static void run(String scheduleOrClass, Map<String, Object> params) {
        DynamicObject schedule = DataStore.get().query("sch_schedule", new QFilter("number", "=", scheduleOrClass).toArray())
                .stream().findFirst().orElse(null);
        String className = scheduleOrClass;
        Map<String, Object> taskParams = params == null ? new HashMap<>() : new HashMap<>(params);
        if (schedule != null) {
            DynamicObject job = schedule.getDynamicObject("job");
            if (!"1".equals(schedule.getString("status")) || job == null || !"1".equals(job.getString("status"))) {
                Host.log("schedule " + scheduleOrClass + ": disabled or without an enabled job, nothing run");
                return;
            }
            className = job.getString("classname");
            if (params == null && job.getString("params") != null && !job.getString("params").isEmpty()) {
                taskParams.putAll(JSON.parseObject(job.getString("params")));
            }
        }
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), taskParams);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create task " + className, ex);
        }
        Host.log("ran " + className + " with " + JSON.toJSONString(taskParams));
    }
}
