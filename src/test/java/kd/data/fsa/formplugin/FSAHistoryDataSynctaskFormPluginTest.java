/*
 * Drives the history-data sync-task dialog through the test host. Each test starts from a sync
 * parameter with two fetches and opens the dialog with a version filter serialized to JSON. It
 * then selects rows, clicks buttons and checks the messages, the grid values, the stored records
 * and the filter handed back on OK. The older fetch covers one member and the newer one two, so
 * the row order and each version's member text can be told apart.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.data.fsa.model.version.FSADataVersionQueryFilterModel;
import kd.data.fsa.utils.FSAJSONUtils;

class FSAHistoryDataSynctaskFormPluginTest {
    private Long paramId;
    /**
     * Version ids of the two fetches; setUp runs the older fetch first, so the newer one sorts
     * above it in the dialog.
     */
    private Long older;
    private Long newer;

    @BeforeEach
    void setUp() throws InterruptedException {
        // Reset comes before any data is created, because later assertions count every record in
        // the store and assume only this setup's data.
        Host.reset();
        paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
        older = SyncTestData.fetch(paramId, "G10");
        newer = SyncTestData.fetch(paramId, "G11", "G12");
    }

    private HostView open(Set<Long> banned) {
        // The dialog takes the filter as the disable_versions custom parameter, so the model is
        // serialized to JSON here; banned may be null, as the deletion test passes.
        String filter = FSAJSONUtils.toJsonString(new FSADataVersionQueryFilterModel(true, banned, null));
        return Host.open("FSA_HISTORY_DATA_SYNCTASK", Map.of("disable_versions", filter, "data_sync_param", paramId,
                "tablenumber", "dc1_p1"));
    }

    @Test
    void versionsAreEnabledOrDisabledAndReturnedAsTheFilter() {
        HostView dialog = open(Set.of(newer));
        // enabled versions first, newest first within each group
        assertEquals(String.valueOf(older), dialog.getModel().getValue("version", 0));
        // Row 1 is the banned newer version, which sorts after the enabled one; its status value
        // is "0".
        assertEquals("0", dialog.getModel().getValue("status", 1));
        dialog.selectRows("data_version_entity", 0);
        // The filter was built with use_latest_version true, so this disable attempt only produces
        // the tip.
        dialog.itemClick("forbidden");
        assertEquals(List.of("tip: “使用最新版本”开启时，不可禁用最新版本。"), dialog.getMessages());

        ((kd.bos.form.control.EntryGrid) dialog.getControl("data_version_entity")).rowClick(1);
        assertEquals("G11公司,G12公司", dialog.getModel().getValue("param_set_value", 0));
        dialog.setValue("use_latest_version", false);
        // With use_latest_version off, both rows are disabled together: the older one succeeds and
        // the newer one, already banned, counts as a failure, which gives 2 total, 1 succeeded and
        // 1 failed.
        dialog.selectRows("data_version_entity", 0, 1);
        dialog.itemClick("forbidden");
        assertEquals("message: 共[2]个版本，禁用成功[1]个，失败[1]个 / 版本:[" + newer + "] 已为禁用状态。", dialog.getMessages().get(1));
        dialog.click("btnok");
        // OK returns the filter as a JSON string, so it is parsed back to check that both versions
        // are now banned and the flag is off.
        FSADataVersionQueryFilterModel result = FSAJSONUtils.cast((String) dialog.getReturnData(), FSADataVersionQueryFilterModel.class);
        assertEquals(Set.of(older, newer), result.getBanVersionSet());
        assertEquals(false, result.getUseLatestVersion());
    }

    @Test
    void deletedVersionsLoseTheirRows() {
        HostView dialog = open(null);
        // newest first: row 0 is the later fetch
        dialog.selectRows("data_version_entity", 0);
        dialog.invokeOperation("deleteentry");
        assertEquals(List.of("success: 删除成功。"), dialog.getMessages());
        assertEquals(String.valueOf(older), dialog.getModel().getValue("version", 0));
        assertEquals(1, dialog.getModel().getEntryRowCount("data_version_entity"));
        assertEquals(1, DataStore.get().query("fsa_dataversion", null).size());
        assertEquals(List.of(older), DataStore.get().query("fsa_gdt_dc1_p1", null).stream().map(r -> r.getLong("version"))
                .distinct().collect(java.util.stream.Collectors.toList()));
    }
}
