/*
 * Checks the version-filter dialog, which builds one entry row for each version in the
 * enableVersion JSON array. OK returns the selected versions as a JSON array in the order they
 * were selected and closes the dialog. OK on rows with no selection is refused and the dialog
 * stays open.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAVersionFilterFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void returnsTheSelectedVersionsInSelectionOrder() {
        HostView view = Host.open("fsa_versionfilter",
                Map.of("enableVersion", "[20240101120000,20240201120000,20240301120000]"));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Row 1 holds the second array element, read back as a long.
        assertEquals(20240201120000L, view.getModel().getValue("version", 1));

        // Rows 2 and then 0 are selected, so the returned array starts with the third version.
        view.selectRows("entryentity", 2, 0);
        view.click("btnok");

        assertEquals("[20240301120000,20240101120000]", view.getReturnData());
        assertNull(Host.page(view.getPageId()));
    }

    @Test
    void rowsWithoutSelectionAreRefusedAndNoRowsReturnAnEmptyList() {
        HostView view = Host.open("fsa_versionfilter", Map.of("enableVersion", "[20240101120000]"));
        view.click("btnok");
        assertEquals(List.of("tip: 至少需要选择一个版本"), view.getMessages());
        assertNotNull(Host.page(view.getPageId()));

        // With no rows there is nothing to select, and OK returns an empty array instead of the
        // tip.
        HostView empty = Host.open("fsa_versionfilter", Map.of("enableVersion", "[]"));
        empty.click("btnok");
        assertEquals("[]", empty.getReturnData());
    }
}
