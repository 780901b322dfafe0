/*
 * Checks the sync-task list's delete button. setUp builds two tasks under one sync parameter: the
 * first stays running, and the second gets a sync log and is marked SUCCESS. Deleting the running
 * row alone is refused with a tip. Selecting both rows deletes only the finished task, and its log
 * goes with it.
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
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

class FSARptDataSyncTaskListPluginTest {
    private Long running;
    private Long finished;

    @BeforeEach
    void setUp() {
        Host.reset();
        Long paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
        running = FSASyncTaskLogHelper.createSyncTask(paramId, "1", FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
        finished = FSASyncTaskLogHelper.createSyncTask(paramId, "2", FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
        // Only the finished task gets a log, so the empty log query at the end shows that the log
        // was removed together with its task.
        FSASyncTaskLogHelper.createSyncLog(finished, paramId, FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task);
        FSASyncTaskLogHelper.updateSyncTask(finished, FSAStatusEnum.SUCCESS, null);
    }

    private static List<Object> ids(String entity) {
        return DataStore.get().query(entity, null).stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void deleteRemovesOnlyFinishedTasksWithTheirLogs() {
        HostView list = Host.openList("fsa_rptdata_synctask");
        // Row 0 is the running task created first, as the refusal tip confirms.
        list.selectRows("billlistap", 0);
        list.itemClick("tbldel");
        assertEquals(List.of("tip: 后台任务未完成的记录不能删除"), list.getMessages());

        // With both rows selected, the running one does not block the delete; it is simply left in
        // place while the finished one is removed.
        list.selectRows("billlistap", 0, 1);
        list.itemClick("tbldel");
        assertEquals(List.of(running), ids("fsa_rptdata_synctask"));
        assertEquals(List.of(), ids("fsa_rptdata_synclog"));
    }
}
