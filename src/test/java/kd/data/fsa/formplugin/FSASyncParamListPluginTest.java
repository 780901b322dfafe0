/*
 * Checks the sync-parameter list. The fetch operation needs exactly one selected, enabled
 * parameter and then opens the fetch-task dialog with that parameter's id. Deleting a parameter
 * drops its generated data table and data versions only when the delete goes through. setUp stores
 * one enabled and one disabled parameter on the same collection, and the list shows the enabled
 * one at row 0.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.metadata.dao.MetadataDao;

class FSASyncParamListPluginTest {
    /**
     * Id of the enabled parameter; the disabled one's id is not kept.
     */
    private Long paramId;

    @BeforeEach
    void setUp() {
        Host.reset();
        Long collectionId = SyncTestData.collection();
        paramId = SyncTestData.syncParam(collectionId, "1");
        SyncTestData.syncParam(collectionId, "0");
    }

    @Test
    void fetchOpensTheFetchDialogForOneEnabledParameter() {
        HostView list = Host.openList("fsa_syncparam");
        // Two rows are refused first, then the disabled row 1, each with its own tip.
        list.selectRows("billlistap", 0, 1);
        list.invokeOperation("excutefetch");
        list.selectRows("billlistap", 1);
        list.invokeOperation("excutefetch");
        assertEquals(List.of("tip: 请选择单条记录", "tip: 该数据参数已被禁用，请先启用"), list.getMessages());

        list.selectRows("billlistap", 0);
        list.invokeOperation("excutefetch");
        assertEquals("fsa_syncparamtask", Host.current().getFormShowParameter().getFormId());
        // The dialog gets the parameter through the syncparam_id custom parameter.
        assertEquals(paramId, Host.current().getFormShowParameter().getCustomParam("syncparam_id"));
    }

    @Test
    void deleteDropsTheTableAndTheVersions() throws InterruptedException {
        // The fetch creates the table fsa_gdt_dc1_p1 and one data version for the parameter.
        SyncTestData.fetch(paramId, "G10");
        HostView list = Host.openList("fsa_syncparam");
        // a delete refused after this plug-in's turn keeps them
        AbstractFormPlugin refusal = new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                args.setCancel(true);
            }
        };
        // Appended to the view's plug-in list, so it gets beforeDoOperation after the plug-in
        // under test.
        list.getPlugins().add(refusal);
        list.selectRows("billlistap", 0);
        list.itemClick("tbldel");
        assertTrue(MetadataDao.checkNumber("fsa_gdt_dc1_p1"));
        assertEquals(1, DataStore.get().query("fsa_dataversion", null).size());

        list.getPlugins().remove(refusal);
        list.itemClick("tbldel");
        assertFalse(MetadataDao.checkNumber("fsa_gdt_dc1_p1"));
        assertEquals(0, DataStore.get().query("fsa_dataversion", null).size());
        // Only the other parameter, the disabled one, remains.
        assertEquals(1, DataStore.get().query("fsa_syncparam", null).size());
    }
}
