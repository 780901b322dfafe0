/*
 * Checks the queryer-utils form. Setting a module fills the cube number. Each query type in
 * queryinterface runs with the param text and writes its outcome either into the dimension entry
 * or at the end of the log. The tests list the dimensions, switch one row to hierarchy display,
 * fill member sub-entries for the selected rows, and check that the model-existence query still
 * runs once the module is cleared.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FsaQueryerUtilsFormPluginTest {
    /**
     * A new form for each test, with the module already set.
     */
    private HostView view;

    @BeforeEach
    void open() {
        Host.reset();
        view = Host.open("fsa_queryerutils", null);
        view.setValue("module", 5_000_000_001L);
    }

    /**
     * Sets the query type and its parameter, then runs the query with the button.
     */
    private void query(String type, String param) {
        view.setValue("queryinterface", type);
        view.setValue("param", param);
        view.click("query");
    }

    @Test
    void listsTheDimensionsAndFillsEachSelectedRowWithItsOwnMembers() {
        assertEquals("MC01", view.getModel().getValue("cubenum"));
        // Type 0 lists the module's dimensions into dimlist, with Year at row 2.
        query("0", null);
        DynamicObjectCollection dims = view.getModel().getEntryEntity("dimlist");
        assertEquals(8, dims.size());
        assertEquals("Year", dims.get(2).getString("dimnum"));

        // Period (row 3) as a hierarchy dimension, Year (row 2) as a common one
        view.selectRows("dimlist", 3);
        view.click("changedisplay");
        // With both rows selected, type 2 fills each selected row's member sub-entry with its own
        // members, and row 3's member also carries an id.
        view.selectRows("dimlist", 2, 3);
        query("2", null);
        assertEquals("Year", dims(2).get(0).getString("memnum"));
        assertEquals("Period", dims(3).get(0).getString("memnum"));
        assertEquals("5000010300", dims(3).get(0).getString("memid"));
    }

    private DynamicObjectCollection dims(int row) {
        // Member sub-entry of one dimension row.
        return view.getModel().getEntryEntity("dimlist").get(row).getDynamicObjectCollection("dimmemlist");
    }

    @Test
    void showsWhetherTheModelExistsInTheLog() {
        query("14", "5000000001");
        assertTrue(((String) view.getModel().getValue("log")).endsWith("isexit = true\n"));
        // A parameter that is not a long writes the prompt to the log instead of a result.
        query("15", "abc");
        assertTrue(((String) view.getModel().getValue("log")).endsWith("请输入长整型\n"));
    }

    @Test
    void aClearedModuleClearsTheCubeNumberAndLeavesTheQueriesWithoutOneRunning() {
        view.setValue("module", null);
        assertNull(view.getModel().getValue("cubenum"));
        // The model-existence query still writes its result with no module set.
        query("14", "5000000001");
        assertTrue(((String) view.getModel().getValue("log")).endsWith("isexit = true\n"));
    }
}
