package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.data.disf.task.IDataWorkTaskManager;

class FSASyncParamTaskFormPluginTest {
    private Long paramId;

    @BeforeEach
    void setUp() {
        Host.reset();
        paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
    }

    private static void addMember(HostView form, String number) {
        int row = form.newEntryRow("subentryentity");
        form.setValue("membernumber", number, row);
        form.setValue("membername", number + "公司", row);
    }

    @Test
    void fetchNowFillsTheNewTableUnderTheVersionAndCompletesTheEntityHierarchy() throws InterruptedException {
        HostView form = Host.open("fsa_syncparamtask", Map.of("syncparam_id", paramId));
        assertEquals("dc1_p1", form.getModel().getValue("tablenumber"));
        form.click("btnok");
        assertEquals(List.of("error: 组织维度必录过滤条件"), form.getMessages());

        addMember(form, "G11");
        addMember(form, "G12");
        form.click("btnok");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(20_000L));

        Long version = (Long) form.getModel().getValue("version");
        List<String> rows = DataStore.get().query("fsa_gdt_dc1_p1", null).stream()
                .map(r -> r.getString("entity") + r.getString("period") + "=" + r.get("cash") + "/" + r.get("revenue"))
                .sorted().collect(Collectors.toList());
        // G1 and G are completed from the leaves G11 and G12; the cube's budget cells and other accounts stay out
        assertEquals(List.of("G11M01=101/201", "G11M02=102/202", "G12M01=201/401", "G12M02=202/402",
                "G1M01=302/602", "G1M02=304/604", "GM01=302/602", "GM02=304/604"), rows);
        DynamicObject task = DataStore.get().query("fsa_rptdata_synctask", null).stream()
                .filter(t -> String.valueOf(version).equals(t.getString("version"))).findFirst().orElseThrow();
        assertEquals("2", task.getString("status"));
        assertEquals(1, DataStore.get().query("fsa_dataversion", null).size());
    }
}
