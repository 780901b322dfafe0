// Stand-in for the platform's scheduler (host program, not rebuilt): what it does at a fire time, on request. Given
// a schedule's number (sch_schedule), it takes the schedule's job (sch_job) and runs the job's task class with the
// job's parameters, unless the schedule or the job is disabled; given a class name, it runs that task class with
// the parameters passed. After a schedule's run it sends (prints) the notice the schedule asks for on success or on
// failure: its channels, receiver and stored content, with {field} placeholders filled from the schedule's values.
package kd.bos.schedule.executor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create task " + className, ex);
        }
        try {
            task.execute(RequestContext.get(), taskParams);
        } catch (RuntimeException ex) {
            notice(schedule, false);
            throw ex;
        }
        Host.log("ran " + className + " with " + JSON.toJSONString(taskParams));
        notice(schedule, true);
    }

    private static void notice(DynamicObject schedule, boolean success) {
        if (schedule == null || !schedule.getBoolean(success ? "ssuccessnotify" : "sfailnotify")) {
            return;
        }
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(Objects.toString(schedule.getString("smsgcontent"), ""));
        String content = m.replaceAll(r -> {
            if (schedule.getDynamicObjectType().getProperty(r.group(1)) == null) {
                return Matcher.quoteReplacement(r.group());
            }
            Object v = schedule.get(r.group(1));
            String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : schedule.getString(r.group(1));
            return Matcher.quoteReplacement(text == null ? "" : text);
        });
        Host.log("notice on " + (success ? "success" : "failure") + " by " + schedule.getString("snotifytype") + " to user "
                + schedule.getString("msgreceiver_id") + ": " + content);
    }
}
