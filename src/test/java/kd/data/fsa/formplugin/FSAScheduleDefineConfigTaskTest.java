/*
 * Runs the schedule task directly through TaskRunner and waits for the work-task manager to go
 * idle before reading what the run wrote. A run fetches a row into fsa_gdt_t1 using the member
 * template with its year filled in. It also records one sync task and flags the time point as
 * executed. A schedule whose end time has passed adds no sync task. A second run of the same
 * point, or a point whose timestatus is "0", also adds no sync task.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.task.IDataWorkTaskManager;

class FSAScheduleDefineConfigTaskTest {
    /**
     * Members JSON with entity G11 and a year pattern; {yyyy} is replaced with a fixed year before
     * saving in the first test and left as is elsewhere.
     */
    private static final String MEMBERS = "{\"dateoffset\":0,\"entity\":[\"G11\",\"\"],\"year\":[\"FY{yyyy}\",\"\"]}";

    @BeforeEach
    void reset() {
        Host.reset();
        ScheduleTestData.syncParam();
    }

    @Test
    void runAtAListedTimePointFetchesAndOnePastTheEndTimeDoesNothing() throws InterruptedException {
        ScheduleTestData.newSchedule("M1", "mi", null, null, MEMBERS.replace("{yyyy}", "2024")).invokeOperation("save");
        TaskRunner.run("fsa_M1_SKDP_S", null);
        // The fetch runs through the work-task manager, so the reads below wait until awaitIdle
        // reports idle within the 30_000 ms bound.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(30_000L));

        List<DynamicObject> rows = DataStore.get().query("fsa_gdt_t1", null);
        assertEquals("G11 FY2024 101", rows.get(0).getString("entity") + " " + rows.get(0).getString("year") + " "
                + rows.get(0).get("amount"));
        // The single sync task created by the run carries status "2".
        assertEquals("2", DataStore.get().query("fsa_rptdata_synctask", null).get(0).getString("status"));
        DynamicObject config = DataStore.get().query("fsa_scheduletaskconfig", null).get(0);
        assertTrue(config.getDynamicObjectCollection("schtasktime").get(0).getBoolean("isexecuted"));

        ScheduleTestData.newSchedule("P1", "d", "2024-12-02 08:00:00", "2024-12-05 23:00:00", MEMBERS).invokeOperation("save");
        TaskRunner.run("fsa_P1_SKDP_S", null);
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(30_000L));
        // Still one sync task: the P1 run created none of its own.
        assertEquals(1, DataStore.get().query("fsa_rptdata_synctask", null).size());
    }

    @Test
    void aTimePointAlreadyRunOrCancelledIsNotRunAgain() throws InterruptedException {
        ScheduleTestData.newSchedule("M1", "mi", null, null, MEMBERS).invokeOperation("save");
        TaskRunner.run("fsa_M1_SKDP_S", null);
        // Two runs back to back for the same schedule still leave a single sync task.
        TaskRunner.run("fsa_M1_SKDP_S", null);
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(30_000L));
        assertEquals(1, DataStore.get().query("fsa_rptdata_synctask", null).size());

        ScheduleTestData.newSchedule("M2", "mi", null, null, MEMBERS).invokeOperation("save");
        DynamicObject config = BusinessDataServiceHelper.loadSingle("fsa_scheduletaskconfig", new QFilter("number", "=", "M2").toArray());
        // Setting timestatus to "0" on M2's first time point makes its run skip that point, so the
        // count stays at M1's one task.
        config.getDynamicObjectCollection("schtasktime").get(0).set("timestatus", "0");
        SaveServiceHelper.update(config);
        TaskRunner.run("fsa_M2_SKDP_S", null);
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(30_000L));
        assertEquals(1, DataStore.get().query("fsa_rptdata_synctask", null).size());
    }
}
