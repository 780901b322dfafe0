/*
 * Exercises the schedule config form. Each repeat mode turns the start time, cycle number and
 * ticked hours, weekdays, days or months into a cron plan, a list of time points and a
 * description. plan() renders the plan and up to three points as yy-MM-dd HH:mm so that a whole
 * mode can be checked in one string. Saving registers a sch_job and a sch_schedule, keeps the
 * members picked per time point, and updates the same job on a later save. Save also checks the
 * time range and the task, and the form caps the cycle. The task picker leaves out a parameter
 * saved with only datasrctype and enable.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FSAScheduleTaskConfigFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        ScheduleTestData.syncParam();
    }

    /** The plan and the first three time points. */
    private static String plan(HostView form) {
        List<String> times = new ArrayList<>();
        for (DynamicObject row : form.getModel().getEntryEntity("schtasktime")) {
            // Every row is walked, but only the first three are formatted; fewer rows just give a
            // shorter list.
            if (times.size() < 3) {
                times.add(new SimpleDateFormat("yy-MM-dd HH:mm").format((Date) row.get("schtime")));
            }
        }
        return form.getModel().getValue("plan") + " " + times;
    }

    @Test
    void everyRepeatModeGivesItsPlanAndTimePoints() {
        HostView form = Host.open("fsa_scheduletaskconfig", null);
        form.setValue("starttime", "2024-12-02 08:30:00");
        form.setValue("endtime", "2025-12-31 00:00:00");
        // With no repeat mode the plan is null and the start time itself is the only point.
        assertEquals("null [24-12-02 08:30]", plan(form));
        form.setValue("repeatmode", "mi");
        form.setValue("cyclenum", 20);
        // Minutes: the plan fires every minute, and the cycle of 20 spaces the points from the
        // start, giving 08:30, 08:50 and 09:10.
        assertEquals("0 * * * * ? [24-12-02 08:30, 24-12-02 08:50, 24-12-02 09:10]", plan(form));
        form.setValue("repeatmode", "h");
        form.setValue("cyclenum", 5);
        // Hours: the minute field takes the start minute 30 and the points step by 5 hours, giving
        // 08:30, 13:30 and 18:30.
        assertEquals("0 30 * * * ? [24-12-02 08:30, 24-12-02 13:30, 24-12-02 18:30]", plan(form));
        form.setValue("repeatmode", "d");
        form.setValue("cyclenum", 2);
        form.setValue("ckhour_09", true);
        form.setValue("ckhour_17", true);
        // Days: the ticked hours 09 and 17 fill the hour field with the start minute, and a cycle
        // of 2 skips one day, so the third point falls two days after the start.
        assertEquals("0 30 9,17 * * ? [24-12-02 09:30, 24-12-02 17:30, 24-12-04 09:30]", plan(form));
        // txtdesc spells out the same plan in words: start time, every 2 days, at 09:30 and 17:30.
        assertEquals("从2024-12-02 08:30:00开始，每2天的09:30,17:30执行", form.getModel().getValue("txtdesc"));
        form.setValue("repeatmode", "w");
        form.setValue("week3", true);
        form.setValue("week6", true);
        // Weeks: the weekdays go to the day-of-week field and day-of-month becomes ?. Day-of-week
        // follows Quartz numbering, where 1 is Sunday, so 3 and 6 are Tuesday and Friday. Hours
        // and minute carry over from the day mode.
        assertEquals("0 30 9,17 ? * 3,6 [24-12-03 09:30, 24-12-03 17:30, 24-12-06 09:30]", plan(form));
        form.setValue("repeatmode", "m");
        form.setValue("cyclenum", 2);
        form.setValue("day1", true);
        form.setValue("day15", true);
        // Months with cycle 2: the 1st of the start month is already past, so the first points
        // fall on the 15th and the next on the 1st two months later.
        assertEquals("0 30 9,17 1,15 * ? [24-12-15 09:30, 24-12-15 17:30, 25-02-01 09:30]", plan(form));
        // The week page turns month mode into a weekday of the month: L with 6 renders as 6L, the
        // last Friday, still every 2 months.
        form.selectTab("tabapdateweek", "tabweekpage");
        form.setValue("comnobyweek", "L");
        form.setValue("comweekbyweek", "6");
        assertEquals("0 30 9,17 ? * 6L [24-12-27 09:30, 24-12-27 17:30, 25-02-28 09:30]", plan(form));
        // Back on the day page, days 1 and 15 return; quarter mode fixes months 1,4,7,10, so the
        // points begin in the first quarter month after the start.
        form.selectTab("tabapdateweek", "tabdaypage");
        form.setValue("repeatmode", "q");
        assertEquals("0 30 9,17 1,15 1,4,7,10 ? [25-01-01 09:30, 25-01-01 17:30, 25-01-15 09:30]", plan(form));
        form.setValue("repeatmode", "y");
        form.setValue("mon3", true);
        form.setValue("mon6", true);
        // Year mode with months 3 and 6; the two combo values combine as 2#2, which puts the
        // points on the second Monday of those months.
        form.setValue("comnobymonth", "2");
        form.setValue("comweekbymonth", "2");
        assertEquals("0 30 9,17 ? 3,6 2#2 [25-03-10 09:30, 25-03-10 17:30, 25-06-09 09:30]", plan(form));
        form.setValue("repeatmode", "def");
        // In def mode the typed expression is taken as the plan unchanged.
        form.setValue("plan", "0 0 12 ? * 2");
        assertEquals("0 0 12 ? * 2 [24-12-02 12:00, 24-12-09 12:00, 24-12-16 12:00]", plan(form));
        // Hour 25 is invalid, so the plan and its points stay as they were and one tip is
        // recorded, checked at the end.
        form.setValue("plan", "0 0 25 * * ?");
        assertEquals("0 0 12 ? * 2 [24-12-02 12:00, 24-12-09 12:00, 24-12-16 12:00]", plan(form));
        // Moving the start time recomputes the points of the kept plan from the new start.
        form.setValue("starttime", "2024-12-10 00:00:00");
        assertEquals("0 0 12 ? * 2 [24-12-16 12:00, 24-12-23 12:00, 24-12-30 12:00]", plan(form));
        assertEquals(List.of("tip: \"cron表达式\"设置错误，请修改。"), form.getMessages());
    }

    @Test
    void savedScheduleGetsItsJobAndKeepsPickedMembersWhenSavedAgain() {
        // A weekly schedule whose members still hold {yyyy}; ticking weekdays 2 and 6 gives the
        // 2,6 in the saved plan.
        HostView form = ScheduleTestData.newSchedule("W1", "w", "2024-12-02 08:00:00", "2024-12-20 23:00:00",
                "{\"dateoffset\":0,\"entity\":[\"G11\",\"\"],\"year\":[\"FY{yyyy}\",\"\"]}");
        form.setValue("week2", true);
        form.setValue("week6", true);
        // Selecting the first time point and its first sub-row tells the member picker which
        // sub-row receives the picked node.
        form.selectRows("schtasktime", 0);
        form.selectRows("schtasktimesub", 0);
        form.click("dimmember");
        HostView picker = Host.current();
        picker.<TreeView>getControl("membertreeap").selectNodes(List.of("5000010004"));
        picker.click("addoneb");
        picker.click("btnok");
        form.invokeOperation("save");

        DynamicObject job = DataStore.get().query("sch_job", null).get(0);
        // The job is numbered from the config number with _SKDJ_S, runs
        // FSAScheduleDefineConfigTask and carries the config number as JSON params. The schedule,
        // numbered with _SKDP_S, stores the plan, the ckmon and ckfri weekday flags and the job's
        // key.
        assertEquals("fsa_W1_SKDJ_S kd.data.fsa.formplugin.task.FSAScheduleDefineConfigTask {\"schTaskConfigNumber\":\"W1\"} 1",
                job.getString("number") + " " + job.getString("classname") + " " + job.getString("params") + " " + job.getString("status"));
        DynamicObject schedule = DataStore.get().query("sch_schedule", null).get(0);
        assertEquals("fsa_W1_SKDP_S 0 0 8 ? * 2,6 1 1 " + job.getPkValue(), schedule.getString("number") + " " + schedule.getString("plan")
                + " " + schedule.getString("ckmon") + " " + schedule.getString("ckfri") + " " + schedule.getString("job"));
        // Six points: Mondays and Fridays at 08:00 from the start up to the end time, the last
        // Friday included. The first point shows the picked member, and the second keeps its own.
        assertEquals(6, form.getModel().getEntryRowCount("schtasktime"));
        assertEquals("杭州公司 上海公司", form.getModel().getEntryEntity("schtasktime").get(0).getDynamicObjectCollection("schtasktimesub").get(0).getString("dimmember")
                + " " + form.getModel().getEntryEntity("schtasktime").get(1).getDynamicObjectCollection("schtasktimesub").get(0).getString("dimmember"));

        HostView edit = Host.edit("fsa_scheduletaskconfig", form.getModel().getDataEntity().getPkValue());
        assertTrue((Boolean) edit.getModel().getValue("week6"));
        // Saving again updates the existing job rather than adding one, and the schedule drops
        // weekday 6 from its plan and clears ckfri.
        edit.setValue("week6", false);
        edit.invokeOperation("save");
        assertEquals(1, DataStore.get().query("sch_job", null).size());
        schedule = DataStore.get().query("sch_schedule", null).get(0);
        assertEquals("0 0 8 ? * 2 0", schedule.getString("plan") + " " + schedule.getString("ckfri"));
    }

    @Test
    void saveChecksTimesAndTaskAndCyclesAreCapped() {
        HostView form = Host.open("fsa_scheduletaskconfig", null);
        form.setValue("number", "X1");
        form.setValue("starttime", "2024-12-02 00:00:00");
        form.setValue("endtime", "2024-12-01 00:00:00");
        // End before start fails the first save; the second, with no end time, fails only on the
        // missing task, so an empty end passes the time check.
        form.invokeOperation("save");
        form.setValue("endtime", null);
        form.invokeOperation("save");
        form.setValue("repeatmode", "h");
        // An hourly cycle of 30 is over the limit: a tip is shown and the value is cut to 23.
        form.setValue("cyclenum", 30);

        assertEquals(List.of("tip: 开始时间不能晚于失效时间。", "tip: 请完善执行任务信息。", "tip: 周期为小时，最多只能每23小时重复。"),
                form.getMessages());
        assertEquals(23, form.getModel().getValue("cyclenum"));
        // Neither save went through, so no job was registered.
        assertTrue(DataStore.get().query("sch_job", null).isEmpty());
    }

    @Test
    void taskPickerOffersOnlyParametersWithATable() {
        DynamicObject noTable = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        noTable.set("datasrctype", "bcmParamSource");
        noTable.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{noTable});
        HostView form = Host.open("fsa_scheduletaskconfig", null);
        form.click("tasktext");
        // The picker is the current page; its BillList rows are the offered parameters, compared
        // by primary key.
        List<DynamicObject> offered = ((BillList) Host.current().getControl(BillList.KEY)).getRows();
        assertEquals(List.of(ScheduleTestData.SYNC_PARAM), List.of(offered.stream().map(DynamicObject::getPkValue).toArray()));
    }
}
