/*
 * Checks the delete button of the report sync log list: the default user removes the selected log,
 * while a user without delete permission keeps it and sees a tip.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSARptDataSyncLogListPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        // One log record, linked to a task id, is the only row in the list, so row 0 is always
        // that record.
        ListTestSupport.saveRecord("fsa_rptdata_synclog", Map.of("datasynctask", 1_000_000_000_555L));
    }

    @Test
    void permittedUserDeletesLogs() {
        HostView list = Host.openList("fsa_rptdata_synclog");
        list.selectRows("billlistap", 0);
        list.itemClick("tbldel");

        assertEquals(0, DataStore.get().query("fsa_rptdata_synclog", null).size());
    }

    @Test
    void userWithoutTheDeletePermissionIsStoppedWithItsName() {
        // This user id is set on the request context before the list opens, and the test expects
        // that user to lack delete permission.
        RequestContext.get().setCurrUserId(100_000_000_002L);
        HostView list = Host.openList("fsa_rptdata_synclog");
        list.selectRows("billlistap", 0);
        list.itemClick("tbldel");

        assertEquals(1, DataStore.get().query("fsa_rptdata_synclog", null).size());
        assertEquals(List.of("tip: 您没有删除的权限。"), list.getMessages());
    }
}
