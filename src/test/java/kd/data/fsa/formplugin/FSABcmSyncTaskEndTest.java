/*
 * Runs one BCM group data-sync task end to end through the work-task manager, against a table
 * created in setUp. It then reads back the stored task, its sync logs, the rows table and the
 * version store. submit builds the task's filter model and log record, can flag the task as
 * cancelled before submitting it, and blocks until the manager is idle. Each test's checks
 * therefore see the finished state.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.FSAWorkTaskFactory;
import kd.data.fsa.engine.task.FSAWorkTaskMeta;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.model.sync.FSADataSyncTaskDimFilterModel;
import kd.data.fsa.model.sync.FSADataSyncTaskMemberModel;
import kd.data.fsa.model.sync.FSADataSyncTaskParamModel;
import kd.data.fsa.utils.FSASyncTaskLogHelper;
import kd.data.fsa.utils.FSATableUtil;

/**
 * A sync task that is cancelled or fails ends with that status, leaves no rows and records no version.
 */
class FSABcmSyncTaskEndTest {
    private Long paramId;

    @BeforeEach
    void setUp() {
        Host.reset();
        paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
        // The task meta built in submit names this same table, dc1_p1, so the table has to exist
        // first.
        FSATableUtil.createOrDropTable(paramId, FSAWorkTaskTypeEnum.Create_Table_Task, "dc1_p1", "表", false);
    }

    private Long submit(String model, boolean cancel) throws InterruptedException {
        // Two Entity members form the task's only dimension filter. The failing case expects two
        // log entries, the same count as these members.
        List<FSADataSyncTaskMemberModel> members = List.of(new FSADataSyncTaskMemberModel("G11", "G11", 0L, null),
                new FSADataSyncTaskMemberModel("G12", "G12", 0L, null));
        FSADataSyncTaskParamModel param = new FSADataSyncTaskParamModel("syncParamTask",
                List.of(new FSADataSyncTaskDimFilterModel("组织", "Entity", "Entity", "2", members)));
        param.setModelNumber(model);
        // The log record is created first because its id is both the key marked for cancelling and
        // the task id carried in the meta.
        Long taskId = FSASyncTaskLogHelper.createSyncTask(paramId, "7", FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
        if (cancel) {
            // The cancellation is marked before the task is submitted, so it is already set when
            // the task starts. The cancelled case therefore expects no batch log at all.
            FSAWorkTaskStatusConsumer.getInstance().markTaskCancel(taskId.toString());
        }
        FSAWorkTaskMeta meta = new FSAWorkTaskMeta(0L, 0L, paramId.toString(), taskId, paramId,
                FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task, JSON.toJSONString(param), true, "dc1_p1", true, false, 7L);
        IDataWorkTaskManager.getInstance().submit(FSAWorkTaskFactory.createFSAWorkTask(
                FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task.getValue(), meta, true));
        // Waiting for idle stops the checks from running while batches are still going. The test
        // fails here if the manager does not report idle within the wait.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(20_000L));
        return taskId;
    }

    private static List<String> logStatuses(Long taskId) {
        return DataStore.get().query("fsa_rptdata_synclog", new QFilter("datasynctask", "=", taskId).toArray())
                .stream().map(l -> l.getString("status")).collect(Collectors.toList());
    }

    /**
     * Checks the task's stored status, and that neither the rows table (queried as fsa_gdt_dc1_p1)
     * nor fsa_dataversion holds any record.
     */
    private static void assertNothingKept(Long taskId, String status) {
        assertEquals(status, DataStore.get().load("fsa_rptdata_synctask", taskId).getString("status"));
        assertEquals(0, DataStore.get().query("fsa_gdt_dc1_p1", null).size());
        assertEquals(0, DataStore.get().query("fsa_dataversion", null).size());
    }

    @Test
    void cancelledTaskTerminatesItsBatches() throws InterruptedException {
        Long taskId = submit("MC01", true);
        // its batches never start: no log
        assertEquals(List.of(), logStatuses(taskId));
        assertNothingKept(taskId, "10");
        // the monitor shows no progress for it
        assertEquals(Boolean.TRUE, Host.edit("fsa_rptdata_synctask", taskId).getVisibleChanges().get("unfetch"));
    }

    @Test
    void batchesOfAnUnknownCubeFailTheTask() throws InterruptedException {
        Long taskId = submit("NOCUBE", false);
        // With NOCUBE as the model number, both batches end with the same status as the task.
        assertEquals(List.of("9", "9"), logStatuses(taskId));
        assertNothingKept(taskId, "9");
    }
}
