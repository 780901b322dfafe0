/*
 * Opens the single-member F7 selector from a recording test form. It checks that the selector
 * lists only the two member ids passed in, as a flat grid, and that OK does nothing until a row is
 * picked. On OK the selector closes back to the opener with the chosen member and the action id,
 * and it leaves a number id in the opener's page cache.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAMemberSelectF7PluginTest {
    private static final Long MODEL = 5_000_000_001L;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void showsTheFilteredMembersFlatAndReturnsTheSelectedOne() {
        HostView opener = Host.open("test_plugin_form", null);
        RecordingTestPlugin plugin = (RecordingTestPlugin) opener.getPlugins().get(0);
        FSAMemberSelectF7Plugin.openF7(plugin, "科目", MODEL, null, "Account", "selectMember",
                List.of(5_000_010_102L, 5_000_010_103L));
        HostView f7 = Host.current();
        assertEquals(2, f7.getModel().getEntryRowCount("treeentryentity"));
        // The listing is flat: the second row's pid is 0, not the id of a parent row.
        assertEquals(0L, f7.getModel().getValue("pid", 1));

        f7.click("btnok");
        // OK with no row selected leaves the dialog open, so the recorder has still seen no close
        // event.
        assertNull(plugin.closed);
        f7.selectRows("treeentryentity", 1);
        f7.click("btnok");
        FSAMemberSelectF7Plugin.MemberModel chosen = (FSAMemberSelectF7Plugin.MemberModel) plugin.closed.getReturnData();
        assertEquals("selectMember", plugin.closed.getActionId());
        assertEquals("1122", chosen.getNumber());
        assertEquals("Account!BS!1122", chosen.getLongNumber());
        assertEquals("5000000102", opener.getPageCache().get(MODEL + "Account_number_id"));
    }
}
