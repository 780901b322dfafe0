/*
 * Checks EntryUtil's selection helpers on a form with three entry rows named a, b and c, where
 * rows 2 and 0 are selected in that order.
 */
package kd.data.fsa.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class EntryUtilTest {
    @Test
    void selectedRowsAreReadInSelectionOrderAndCleared() {
        // No @BeforeEach here, so hosted state is reset at the start of the test.
        Host.reset();
        HostView view = Host.open("test_plugin_form", null);
        AbstractFormPlugin plugin = view.getPlugins().get(0);
        for (String name : new String[]{"a", "b", "c"}) {
            view.setValue("name", name, view.newEntryRow("entryentity"));
        }
        // The selection is given as 2 then 0, so a sorted result would show up as a failure.
        view.selectRows("entryentity", 2, 0);

        List<String> seen = new ArrayList<>();
        // selectToDo returns the selected indexes in selection order and calls the consumer once
        // per row, which makes seen hold c then a.
        assertArrayEquals(new int[]{2, 0}, EntryUtil.selectToDo(plugin, "entryentity", r -> seen.add(r.getString("name"))));
        assertEquals(List.of("c", "a"), seen);
        List<DynamicObject> batch = new ArrayList<>();
        // selectToBatchDo hands all selected rows to the consumer together, so batch ends up with
        // both rows.
        EntryUtil.selectToBatchDo(plugin, "entryentity", batch::addAll);
        assertEquals(2, batch.size());
        assertEquals(List.of("c", "a"), Arrays.stream(EntryUtil.selectGrid(plugin, "entryentity"))
                .map(r -> r.getString("name")).collect(Collectors.toList()));

        // After clearSelect, select returns an empty array.
        EntryUtil.clearSelect(plugin, "entryentity");
        assertEquals(0, EntryUtil.select(plugin, "entryentity").length);
    }
}
