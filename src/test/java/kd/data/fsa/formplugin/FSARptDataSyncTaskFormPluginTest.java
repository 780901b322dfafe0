/*
 * Drives the monitor of a report data sync task, opened by Host.edit on a task id. The monitor
 * shows a completion percent and an info line of remaining, read and total counts, lists the
 * task's logs, and offers replay and terminate. Tests build tasks either through a real fetch in
 * SyncTestData or directly with FSASyncTaskLogHelper. Progress is then pushed through the status
 * consumer or not reported at all, and the tests check the resulting logs, task status and target
 * table rows.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.control.ProgressBar;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

class FSARptDataSyncTaskFormPluginTest {
    private Long paramId;

    @BeforeEach
    void setUp() {
        Host.reset();
        paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
    }

    /**
     * Finds a fetch's task by its version, which is stored as a string, and takes the first match.
     */
    private static DynamicObject task(Long version) {
        return DataStore.get().query("fsa_rptdata_synctask", new QFilter("version", "=", String.valueOf(version)).toArray()).get(0);
    }

    /**
     * Renders each log of a task as tasktype:status, in the order the store returns them; the
     * replay test compares this list.
     */
    private static List<String> logs(Object taskId) {
        return DataStore.get().query("fsa_rptdata_synclog", new QFilter("datasynctask", "=", taskId).toArray()).stream()
                .map(l -> l.getString("tasktype") + ":" + l.getString("status")).collect(Collectors.toList());
    }

    @Test
    void failedHierarchyCompletionIsReplayedFromTheMonitor() throws InterruptedException {
        // A fetch of G11 alone; its completion log is the one found below with tasktype "6".
        Long version = SyncTestData.fetch(paramId, "G11");
        DynamicObject task = task(version);
        // the completion failed: its log says so and the parent rows are missing
        DynamicObject hcLog = DataStore.get().query("fsa_rptdata_synclog", new QFilter("datasynctask", "=", task.getPkValue())
                .and("tasktype", "=", "6").toArray()).get(0);
        hcLog.set("status", "9");
        task.set("status", "9");
        SaveServiceHelper.save(new DynamicObject[]{hcLog, task});
        // Deleting the G1 and G rows from the target table leaves rows that the replay has to
        // restore.
        DeleteServiceHelper.delete("fsa_gdt_dc1_p1", new QFilter("Entity", "in", List.of("G1", "G")).toArray());

        HostView monitor = Host.edit("fsa_rptdata_synctask", task.getPkValue());
        // Although the statuses were changed, the monitor still reports 100 percent, because all 4
        // cells were read and none remain.
        assertEquals(new BigDecimal(100), monitor.getModel().getValue("completepercent"));
        assertTrue(((String) monitor.getModel().getValue("info")).startsWith("剩余：0, 已读取：4, 实际总数：4, 成功合并写入：2"));
        monitor.selectRows("billlistap", 0);
        // Row 0 is a batch log, not the completion log, so replay is refused with a tip.
        monitor.invokeOperation("replay");
        assertEquals(List.of("tip: 只支持失败的层级自动补齐任务再次执行。"), monitor.getMessages());

        // two batch logs (one per period) and the completion's log
        monitor.selectRows("billlistap", 2);
        // Row 2 is the completion log, so replay is accepted.
        monitor.invokeOperation("replay");
        // Replay runs asynchronously, so the test waits up to 20 seconds for the task manager to
        // go idle before checking.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(20_000L));
        assertEquals("success: 层级自动补齐任务提交成功。", monitor.getMessages().get(1));
        // The replay writes a second tasktype 6 log after the original one, which keeps status 9;
        // the new log and the task get status 2, and the table holds 6 rows again.
        assertEquals(List.of("1:2", "1:2", "6:9", "6:2"), logs(task.getPkValue()));
        assertEquals("2", task(version).getString("status"));
        assertEquals(6, DataStore.get().query("fsa_gdt_dc1_p1", null).size());
    }

    @Test
    void terminateEndsATaskThatNoLongerReports() {
        // A task with one sync log and no reported progress: the monitor opens at 0 percent, and
        // terminate sets both the log and the task to status 10.
        Long taskId = FSASyncTaskLogHelper.createSyncTask(paramId, "1", FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
        FSASyncTaskLogHelper.createSyncLog(taskId, paramId, FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task);

        HostView monitor = Host.edit("fsa_rptdata_synctask", taskId);
        assertEquals(0, ((BigDecimal) monitor.getModel().getValue("completepercent")).signum());
        monitor.itemClick("terminate_task");

        assertEquals(List.of("1:10"), logs(taskId));
        assertEquals("10", DataStore.get().load("fsa_rptdata_synctask", taskId).getString("status"));
    }

    @Test
    void aTaskTerminatedBeforeItsBatchesRanShowsTheCellsLeftAndTheyWriteNoLog() throws InterruptedException {
        Object taskId;
        // Try-with-resources closes each blocker at the end of its block, so the queued batches
        // run only after terminate has been clicked.
        try (PoolBlocker first = PoolBlocker.submit()) {
            Long version = SyncTestData.startFetch(paramId, "G11", "G12");
            taskId = task(version).getPkValue();
            try (PoolBlocker second = PoolBlocker.submit()) {
                first.release();
                // the task has queried both batches, which wait behind the second blocker
                second.awaitStarted();
                Host.edit("fsa_rptdata_synctask", taskId).itemClick("terminate_task");
            }
        }
        // Waits for the batches released after terminate to finish before reopening the monitor.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(20_000L));
        HostView monitor = Host.edit("fsa_rptdata_synctask", taskId);
        assertEquals(0, ((BigDecimal) monitor.getModel().getValue("completepercent")).signum());
        // The terminated task reads 0 percent with all 8 cells left and none read, and the batches
        // that ran after terminate wrote no log.
        assertTrue(((String) monitor.getModel().getValue("info")).startsWith("任务已终止。剩余：8, 已读取：0, 实际总数：8"));
        assertEquals(List.of(), logs(taskId));
    }

    @Test
    void progressFollowsTheTaskUntilItEnds() {
        // A newly created task with no progress yet: the bar is already running when the monitor
        // opens.
        Long taskId = FSASyncTaskLogHelper.createSyncTask(paramId, "1", FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
        HostView monitor = Host.edit("fsa_rptdata_synctask", taskId);
        ProgressBar bar = monitor.getControl("progressbarap");
        assertTrue(bar.isRunning());

        IDataSimpleWorkTaskStatisticStatus status = new IDataSimpleWorkTaskStatisticStatus(taskId);
        // 1 point done of 4 gives 25 percent and 3 remaining on the next tick.
        status.addTaskStatisticsPoints(1, 4);
        FSAWorkTaskStatusConsumer.getInstance().consume(status);
        bar.tick();
        assertEquals(25, bar.getPercent());
        assertTrue(((String) monitor.getModel().getValue("info")).startsWith("剩余：3, 已读取：0, 实际总数：4"));

        // A log is created before the end, so the refresh at the end lists exactly one row.
        FSASyncTaskLogHelper.createSyncLog(taskId, paramId, FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task);
        status.addTaskStatisticsPoints(3, 0);
        status.end(false, null);
        // After the other 3 points are added, taskEnd with SUCCESS makes the next tick reach 100
        // percent and stop the bar.
        FSAWorkTaskStatusConsumer.getInstance().taskEnd(status, FSAStatusEnum.SUCCESS);
        bar.tick();
        assertEquals(100, bar.getPercent());
        assertTrue(!bar.isRunning());
        // the refresh at the end shows the ended task as reopening it would
        assertEquals(new BigDecimal(100), monitor.getModel().getValue("completepercent"));
        assertTrue(((String) monitor.getModel().getValue("info")).startsWith("剩余：0, 已读取：0, 实际总数：4"));
        assertEquals(1, ((BillList) monitor.getControl("billlistap")).getRows().size());
    }
}
