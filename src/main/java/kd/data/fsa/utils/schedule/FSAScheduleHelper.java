/*
 * Turns schedule form choices into a description text and a quartz CronStruct, previews the fire
 * times of a cron string, and saves, enables, disables or deletes schedule records together with
 * the job records they reference. computeFireTimesDate gets the repeat unit from
 * setCycleNumSingleAndGetIdx and counts whole units from the first fire time with unitsBetween and
 * truncate. The status and delete methods share jobIds to collect the job ids held on a schedule's
 * head and entry rows.
 */
package kd.data.fsa.utils.schedule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.quartz.CronExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 调度计划工具：调度作业(sch_job)、调度计划(sch_schedule)的保存、状态、删除，以及 cron 表达式的生成、校验和执行时间计算。
 * 生成的 cron 为 quartz 格式（秒 分 时 日 月 周），周期数不写入 cron：重复单位是 cron 中第一个为 "*" 的字段（分、时、日、月），
 * 按周期数从第一次执行起每隔若干个单位取一次执行时间。
 */
public class FSAScheduleHelper {
    /**
     * Bundle name passed with every localized text key in this class.
     */
    private static final String BUNDLE = "data-fsa-formplugin";
    /**
     * Value meaning "no repetition", used both as a repeat mode and as a cron value; both cron
     * methods treat it like an empty cron.
     */
    private static final String NO_REPEAT = "n";
    /**
     * Indexed by cron field position: 1 minute, 2 hour, 3 day of month, 4 month; position 0
     * (seconds) holds a placeholder and is never chosen, since the unit search starts at 1.
     */
    private static final int[] CRON_UNITS = {0, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE, Calendar.MONTH};

    private FSAScheduleHelper() {
    }

    /**
     * 保存或更新调度作业、调度计划，返回其ID
     */
    public static String saveOrUpdate(DynamicObject jobOrSchedule) {
        // The save assigns a key to a new object, so reading it afterwards gives the id for new
        // and existing records alike.
        SaveServiceHelper.save(new DynamicObject[]{jobOrSchedule});
        return String.valueOf(jobOrSchedule.getPkValue());
    }

    /**
     * 本机地址：网卡上的第一个非回环 IPv4 地址，没有时为回环地址；不访问网络
     */
    public static String getHostIpAddress() {
        try {
            // The first non-loopback IPv4 address in enumeration order wins; IPv6 addresses are
            // skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // 取不到网卡时使用回环地址
        }
        // Reached when no address matched or the interfaces could not be listed.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * 把 cron 中的步长（如 0/5）改为 1，返回 [重复单位字段的下标（没有时为 -1）, 改后的 cron]
     */
    public static String[] setCycleNumSingleAndGetIdx(String cron) {
        // Index -1 means the cron has no repeat unit.
        if (StringUtils.isEmpty(cron) || NO_REPEAT.equals(cron)) {
            return new String[]{"-1", cron};
        }
        // Splitting on runs of whitespace tolerates extra spaces; the rejoined cron uses single
        // spaces.
        String[] fields = cron.trim().split("\\s+");
        int idx = -1;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].contains("/")) {
                // A step is reduced to 1 so the cron fires every unit; for example "0 0/5 * * * ?"
                // becomes "0 0/1 * * * ?" with index 2, because the minute field is no longer "*".
                fields[i] = fields[i].substring(0, fields[i].indexOf('/')) + "/1";
            }
            // Only minute to month can be the unit, and only an exact "*" counts; "0 0 8 1 1 ?"
            // has none and keeps -1.
            if (idx < 0 && i > 0 && i < CRON_UNITS.length && "*".equals(fields[i])) {
                idx = i;
            }
        }
        return new String[]{String.valueOf(idx), String.join(" ", fields)};
    }

    public static boolean checkCron(String cron) {
        return cron != null && CronExpression.isValidExpression(cron);
    }

    /**
     * 计算执行时间的起点：开始时间（为空时取当前时间），去掉毫秒
     */
    public static Calendar getStartTime(Date start) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start == null ? new Date() : start);
        // Quartz fire times are whole seconds, so dropping milliseconds lets a start time equal a
        // fire time.
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * 从开始时间（含）到失效时间（含，为空不限）的执行时间，最多 max 个；不重复时只在开始时间执行一次，cron 有误时没有执行时间
     */
    public static List<Date> computeFireTimesDate(String cron, Date start, Date end, int max, Integer cycleNum) {
        List<Date> dates = new ArrayList<>();
        if (StringUtils.isEmpty(cron) || NO_REPEAT.equals(cron)) {
            // With no repetition the start itself is the only time, kept when it is not after end;
            // start is used as given, without trimming milliseconds.
            if (end == null || start.compareTo(end) <= 0) {
                dates.add(start);
            }
            return dates;
        }
        if (!checkCron(cron)) {
            return dates;
        }
        CronExpression expression;
        try {
            expression = new CronExpression(cron);
        } catch (ParseException e) {
            return dates;
        }
        // Only the unit index is taken from the helper; the expression keeps any step written in
        // the original cron.
        int unitIdx = Integer.parseInt(setCycleNumSingleAndGetIdx(cron)[0]);
        // A missing, zero or negative cycleNum, or a cron without a repeat unit, keeps every fire
        // time.
        int cycle = cycleNum == null || cycleNum < 1 || unitIdx < 0 ? 1 : cycleNum;
        Date first = null;
        // getNextValidTimeAfter returns only strictly later times, so searching from start minus 1
        // ms includes a start that is itself a fire time.
        Date next = expression.getNextValidTimeAfter(new Date(start.getTime() - 1));
        // Stops once max dates are kept, after passing end (which is inclusive), or when quartz
        // has no later time; skipped times still advance the loop.
        while (next != null && dates.size() < max && (end == null || next.compareTo(end) <= 0)) {
            if (first == null) {
                first = next;
            }
            // Example: cron "0 0 * * * ?" has unit hour; with cycle 3 and first fire 08:00, the
            // times 08:00 to 11:00 are 0 to 3 hours away, so 08:00 and 11:00 are kept.
            if (unitsBetween(first, next, unitIdx) % cycle == 0) {
                dates.add(next);
            }
            next = expression.getNextValidTimeAfter(next);
        }
        return dates;
    }

    private static long unitsBetween(Date from, Date to, int unitIdx) {
        if (unitIdx < 0) {
            return 0;
        }
        Calendar a = truncate(from, CRON_UNITS[unitIdx]);
        Calendar b = truncate(to, CRON_UNITS[unitIdx]);
        // Months vary in length, so they are counted by calendar fields: Jan 31 to Mar 1 of one
        // year is 2 months.
        if (unitIdx == 4) {
            return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12L + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        }
        long millis = b.getTimeInMillis() - a.getTimeInMillis();
        // Index 1 is minutes, 2 hours and 3 days; both ends were truncated to the unit, so the
        // quotient is whole unless a clock change lies between them.
        long unit = unitIdx == 1 ? 60_000L : unitIdx == 2 ? 3_600_000L : 86_400_000L;
        // 夏令时的一小时差不影响天数
        return Math.round((double) millis / unit);
    }

    /**
     * Clears the fields below the unit in the default time zone: minute keeps the minute, hour
     * clears it, day also clears the hour, and month also sets day 1.
     */
    private static Calendar truncate(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        if (field != Calendar.MINUTE) {
            cal.set(Calendar.MINUTE, 0);
        }
        if (field == Calendar.DATE || field == Calendar.MONTH) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (field == Calendar.MONTH) {
            cal.set(Calendar.DATE, 1);
        }
        return cal;
    }

    /**
     * 按重复方式生成调度计划：txtdesc 为说明，plan 为 cron（CronStruct，不重复或自定义 cron 有误时为 null）
     * @param repeatMode mi-分钟，h-小时，d-天，w-周，m-月，q-季度，y-年，def-自定义，n-不重复
     * @param hours 执行的小时，为空时取开始时间的小时
     * @param weekdays 周几，1-周日 ... 7-周六
     * @param days 每月的日，32 为最后一天
     * @param byWeek 按年时是否按第几周的周几执行
     * @param comNo 第几周，1-4，L 为最后一周
     * @param comWeek 周几，1-7
     * @param dayOrWeek 按月、季时 d-按日，w-按周
     */
    public static Map<String, Object> scheduleCron(String repeatMode, Date startTime, int cycleNum, int[] hours,
                                                   int[] weekdays, int[] days, boolean byWeek, String comNo,
                                                   String comWeek, int[] months, String dayOrWeek, String cron) {
        // The arrays must not be null; an empty array means "take it from the start time".
        Calendar start = getStartTime(startTime);
        String sec = String.valueOf(start.get(Calendar.SECOND));
        String min = String.valueOf(start.get(Calendar.MINUTE));
        String hour = hours.length == 0 ? String.valueOf(start.get(Calendar.HOUR_OF_DAY)) : join(hours);
        String startText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime());
        // Each execution hour is shown with the start's minute, e.g. hours {8,18} and minute 5
        // give "08:05,18:05".
        String times = (hours.length == 0 ? IntStream.of(start.get(Calendar.HOUR_OF_DAY)) : IntStream.of(hours))
                .mapToObj(h -> String.format("%02d:%02d", h, start.get(Calendar.MINUTE))).collect(Collectors.joining(","));
        // Yearly mode follows byWeek and the other modes follow dayOrWeek, and only when both
        // comNo and comWeek are set.
        boolean weekOfMonth = StringUtils.isNotEmpty(comNo) && StringUtils.isNotEmpty(comWeek)
                && ("y".equals(repeatMode) ? byWeek : "w".equals(dayOrWeek));
        String dayField = dayOfMonth(days, start);
        // Quartz day-of-week syntax: comWeek 2 with comNo 3 gives "2#3", with "L" gives "2L".
        String weekField = weekOfMonth ? comWeek + ("L".equals(comNo) ? "L" : "#" + comNo) : null;
        String dayText = weekOfMonth ? weekOfMonthText(comNo, comWeek)
                : "L".equals(dayField) ? ResManager.loadKDString("最后一天", "FSAScheduleHelper_0", BUNDLE)
                : String.format(ResManager.loadKDString("%s日", "FSAScheduleHelper_1", BUNDLE), dayField);
        CronStruct plan = null;
        String period;
        // A null, "n" or unknown mode falls to default: a one-time text and a null plan.
        switch (repeatMode == null ? NO_REPEAT : repeatMode) {
            case "mi":
                // Fires every minute, limited to the chosen hours when there are any; the cycle
                // count is only in the text and is applied later through the "*" minute field.
                plan = new CronStruct(sec, "*", hours.length == 0 ? "*" : hour, "*", "*", "?");
                period = String.format(ResManager.loadKDString("每%d分钟", "FSAScheduleHelper_2", BUNDLE), cycleNum)
                        + (hours.length == 0 ? "" : String.format(ResManager.loadKDString("（%s时）", "FSAScheduleHelper_3", BUNDLE), hour));
                break;
            case "h":
                // The hour field is the first "*", so it becomes the repeat unit.
                plan = new CronStruct(sec, min, "*", "*", "*", "?");
                period = String.format(ResManager.loadKDString("每%d小时", "FSAScheduleHelper_4", BUNDLE), cycleNum);
                break;
            case "d":
                plan = new CronStruct(sec, min, hour, "*", "*", "?");
                period = String.format(ResManager.loadKDString("每%d天的%s", "FSAScheduleHelper_5", BUNDLE), cycleNum, times);
                break;
            case "w":
                // Calendar numbers weekdays 1 (Sunday) to 7, as quartz does, so the start's
                // weekday goes into the cron directly; day of month must then be "?".
                int[] week = weekdays.length == 0 ? new int[]{start.get(Calendar.DAY_OF_WEEK)} : weekdays;
                plan = new CronStruct(sec, min, hour, "?", "*", join(week));
                period = String.format(ResManager.loadKDString("每周%s的%s", "FSAScheduleHelper_6", BUNDLE),
                        Arrays.stream(week).mapToObj(FSAScheduleHelper::weekdayText).collect(Collectors.joining(",")), times);
                break;
            case "m":
                // Month is "*" and the day field is never "*", so the month is the repeat unit.
                plan = weekOfMonth ? new CronStruct(sec, min, hour, "?", "*", weekField) : new CronStruct(sec, min, hour, dayField, "*", "?");
                period = String.format(ResManager.loadKDString("每%d个月%s的%s", "FSAScheduleHelper_7", BUNDLE), cycleNum, dayText, times);
                break;
            case "q":
            case "y":
                // The chosen months are written out and no field from minute to month is "*", so
                // the cycle count has no unit in these modes.
                int[] month = months.length == 0 ? new int[]{start.get(Calendar.MONTH) + 1} : months;
                if ("y".equals(repeatMode) && !weekOfMonth) {
                    // Yearly by date uses the start's day, so start 2024-03-15 with months {3,9}
                    // fires on 15 March and 15 September.
                    dayField = String.valueOf(start.get(Calendar.DATE));
                    dayText = String.format(ResManager.loadKDString("%s日", "FSAScheduleHelper_1", BUNDLE), dayField);
                }
                plan = weekOfMonth ? new CronStruct(sec, min, hour, "?", join(month), weekField)
                        : new CronStruct(sec, min, hour, dayField, join(month), "?");
                period = String.format(ResManager.loadKDString("每年%s月%s的%s", "FSAScheduleHelper_8", BUNDLE), join(month), dayText, times);
                break;
            case "def":
                // A custom cron is split into fields for CronStruct only when quartz accepts it;
                // the text is returned either way, with null shown as empty.
                if (checkCron(cron)) {
                    plan = new CronStruct(cron.trim().split("\\s+"));
                }
                return result(String.format(ResManager.loadKDString("按cron表达式“%s”执行", "FSAScheduleHelper_9", BUNDLE),
                        cron == null ? "" : cron), plan);
            default:
                return result(String.format(ResManager.loadKDString("%s执行一次", "FSAScheduleHelper_10", BUNDLE), startText), null);
        }
        return result(String.format(ResManager.loadKDString("从%s开始，%s执行", "FSAScheduleHelper_11", BUNDLE), startText, period), plan);
    }

    private static Map<String, Object> result(String desc, CronStruct plan) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("txtdesc", desc);
        result.put("plan", plan);
        return result;
    }

    private static String join(int[] values) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 每月的日：选了的日（32 为最后一天，quartz 不能与其他日同列，只单独选时生效），没有选时取开始时间的日
     */
    private static String dayOfMonth(int[] days, Calendar start) {
        // Example: {5,32} gives "5", {32} gives "L", and {} gives the start's day.
        int[] plain = Arrays.stream(days).filter(d -> d < 32).toArray();
        if (plain.length > 0) {
            return join(plain);
        }
        return days.length > 0 ? "L" : String.valueOf(start.get(Calendar.DATE));
    }

    private static String weekdayText(int weekday) {
        String[] names = ResManager.loadKDString("日,一,二,三,四,五,六", "FSAScheduleHelper_12", BUNDLE).split(",");
        // Maps 1 (Sunday) through 7 (Saturday) to index 0 to 6 of the localized names.
        return ResManager.loadKDString("周", "FSAScheduleHelper_13", BUNDLE) + names[(weekday - 1) % 7];
    }

    private static String weekOfMonthText(String comNo, String comWeek) {
        // comWeek must be numeric, or parseInt throws.
        String weekday = weekdayText(Integer.parseInt(comWeek));
        return "L".equals(comNo) ? String.format(ResManager.loadKDString("最后一个%s", "FSAScheduleHelper_14", BUNDLE), weekday)
                : String.format(ResManager.loadKDString("第%s个%s", "FSAScheduleHelper_15", BUNDLE), comNo, weekday);
    }

    /**
     * 删除调度计划及其作业，空ID跳过
     */
    public static void deleteScheduleAndJob(List<String> schIds) {
        for (String schId : schIds) {
            DynamicObject schDyo = schId == null ? null : BusinessDataServiceHelper.loadSingle(schId, "sch_schedule");
            if (schDyo == null) {
                continue;
            }
            // Job ids are read before the schedule is deleted, because they are stored on the
            // schedule and its entries.
            Set<Object> jobIds = jobIds(schDyo);
            DeleteServiceHelper.delete("sch_schedule", new QFilter("id", "=", schDyo.getPkValue()).toArray());
            // An empty set skips the "in" delete.
            if (!jobIds.isEmpty()) {
                DeleteServiceHelper.delete("sch_job", new QFilter("id", "in", jobIds).toArray());
            }
        }
    }

    /**
     * 修改调度计划及其作业的状态：1-启用，0-禁用，空ID跳过
     */
    public static void setScheduleAndJobStatus(List<String> schIds, String status) {
        for (String schId : schIds) {
            DynamicObject schDyo = schId == null ? null : BusinessDataServiceHelper.loadSingle(schId, "sch_schedule");
            if (schDyo == null) {
                continue;
            }
            schDyo.set("status", status);
            SaveServiceHelper.update(schDyo);
            // Each job is loaded and updated on its own; a job that no longer loads is skipped.
            for (Object jobId : jobIds(schDyo)) {
                DynamicObject jobDyo = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
                if (jobDyo != null) {
                    jobDyo.set("status", status);
                    SaveServiceHelper.update(jobDyo);
                }
            }
        }
    }

    private static Set<Object> jobIds(DynamicObject schDyo) {
        Set<Object> jobIds = new LinkedHashSet<>();
        // The reference object is checked before its _id is read, so an empty reference adds
        // nothing; the set keeps a job named both on the head and in an entry only once.
        if (schDyo.getDynamicObject("job") != null) {
            jobIds.add(schDyo.get("job_id"));
        }
        for (DynamicObject entry : schDyo.getDynamicObjectCollection("entryentity")) {
            if (entry.getDynamicObject("jobnumber") != null) {
                jobIds.add(entry.get("jobnumber_id"));
            }
        }
        return jobIds;
    }
}
