/*
 * Checks that the list's disable, enable and delete buttons reach past the config to its time
 * points, schedule and job. statuses() joins the config's enable flag, the timestatus of every
 * time point, the sch_schedule status and the sch_job status into one string. The saved schedule
 * lies far in the future, so its three daily points are still pending and follow the config's
 * state.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAScheduleTaskConfigListPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        ScheduleTestData.syncParam();
        ScheduleTestData.newSchedule("D1", "d", "2099-01-01 08:00:00", "2099-01-03 08:00:00", null).invokeOperation("save");
    }

    /** Status of the config, of its future time points, of the schedule and of the job. */
    private static String statuses() {
        return DataStore.get().query("fsa_scheduletaskconfig", null).get(0).getString("enable") + " "
                + DataStore.get().query("fsa_scheduletaskconfig", null).get(0).getDynamicObjectCollection("schtasktime")
                .stream().map(r -> r.getString("timestatus")).collect(Collectors.joining()) + " "
                + DataStore.get().query("sch_schedule", null).get(0).getString("status") + " "
                + DataStore.get().query("sch_job", null).get(0).getString("status");
    }

    @Test
    void disableEnableAndDeleteReachTheScheduleAndItsJob() {
        HostView list = Host.openList("fsa_scheduletaskconfig");
        list.selectRows("billlistap", 0);
        list.itemClick("tbldisable");
        // Disabling sets every part to 0, each of the three time points included.
        assertEquals("0 000 0 0", statuses());

        list.selectRows("billlistap", 0);
        list.itemClick("tblenable");
        // Enabling sets every part back to 1.
        assertEquals("1 111 1 1", statuses());

        list.selectRows("billlistap", 0);
        list.itemClick("tbldel");
        // Deleting removes the config together with its schedule and its job.
        assertEquals(List.of(0, 0, 0), List.of(DataStore.get().query("fsa_scheduletaskconfig", null).size(),
                DataStore.get().query("sch_schedule", null).size(), DataStore.get().query("sch_job", null).size()));
    }
}
