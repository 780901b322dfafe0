/*
 * Drives the standard-report form through the test host. Setup stores report items through their
 * own form. The tests pick items from the available entry and place them in the tree entry with
 * the same-level, next-level and remove buttons, then check each tree row's long number and which
 * items are still offered. The second test also sets a root category through its F7, narrows both
 * entries by search, saves, and reopens the stored report.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.BillList;

class FSAStdReportsFormPluginTest {
    /**
     * Primary key of the item stored with itemtype 3, the only item the root-category F7 offers;
     * compared with the saved row's category.
     */
    private Object category;

    @BeforeEach
    void reset() {
        Host.reset();
        // Four items of report type 0; the type 1 item and the category C01 below must not appear
        // among the available items of a type 0 report.
        for (String number : new String[]{"A01", "A02", "A03", "A04"}) {
            ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", number, "name", "项目" + number, "rpttype", "0"));
        }
        ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", "P01", "name", "收入", "rpttype", "1"));
        category = ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", "C01", "name", "流动资产", "rpttype", "0", "itemtype", "3"));
    }

    /** Each tree row as number@longnumber. */
    private static List<String> tree(HostView view) {
        // Rows are read in entry order, so the assertions also check where inserted rows land.
        return view.getModel().getEntryEntity("fsa_stdrptent").stream()
                .map(r -> r.getString("stditemnumber") + "@" + r.getString("longnumber")).collect(Collectors.toList());
    }

    private static List<String> available(HostView view) {
        // Sorted, so only which items are offered is checked, not their entry order.
        return view.getModel().getEntryEntity("itemsentryentity").stream()
                .map(r -> r.getString("itemnumber")).sorted().collect(Collectors.toList());
    }

    /** Selects the available items with these numbers, the tree row given, and clicks the button. */
    private static void add(HostView view, String button, int treeRow, String... numbers) {
        // Each item number is turned into its row index in the available entry's current order.
        List<String> items = view.getModel().getEntryEntity("itemsentryentity").stream()
                .map(r -> r.getString("itemnumber")).collect(Collectors.toList());
        view.selectRows("itemsentryentity", List.of(numbers).stream().mapToInt(items::indexOf).toArray());
        // A negative treeRow skips selecting in the tree, which is how the first additions go in
        // with no tree row chosen.
        if (treeRow >= 0) {
            view.selectRows("fsa_stdrptent", treeRow);
        }
        view.click(button);
    }

    @Test
    void siblingsAndChildrenAreAddedAndRemovalRenumbersTheRest() {
        HostView view = Host.open("fsa_stdrpts", null);
        view.setValue("rpttype", "0");
        assertEquals(List.of("A01", "A02", "A03", "A04"), available(view));
        view.click("btnaddsamelevel");
        // Clicking with nothing selected only shows a tip.
        assertEquals(List.of("tip: 请选择报表项目数据。"), view.getMessages());

        // With no tree row chosen, A01 and A02 are appended at the top level as 11 and 12.
        add(view, "btnaddsamelevel", -1, "A01", "A02");
        // A03 becomes the first child of tree row 1 (A02, long number 12), so at this point it is
        // 12|21.
        add(view, "btnaddnextlevel", 1, "A03");
        // A04 goes in as a sibling right after tree row 0 (A01) and takes 12; A02 moves to 13, and
        // its child A03 follows from 12|21 to 13|21.
        add(view, "btnaddsamelevel", 0, "A04");
        assertEquals(List.of("A01@11", "A04@12", "A02@13", "A03@13|21"), tree(view));

        view.selectRows("fsa_stdrptent", 0);
        view.click("btnremove");
        // A01 has no children, so the plain confirmation is asked.
        assertEquals("是否确认移除？", view.getConfirmMessage());
        view.answer(MessageBoxResult.Yes);
        // The later siblings move up by one (A04 to 11, A02 to 12, A03 to 12|21), and A01 is
        // offered again.
        assertEquals(List.of("A04@11", "A02@12", "A03@12|21"), tree(view));
        assertEquals(List.of("A01"), available(view));

        view.selectRows("fsa_stdrptent", 1);
        view.click("btnremove");
        // A02 has a child, so the warning names its lower-level items; both go, and both become
        // available again.
        assertEquals("若移除，选中的报表项目及其所有下级报表项目均会被移除，是否确认操作？", view.getConfirmMessage());
        view.answer(MessageBoxResult.Yes);
        assertEquals(List.of("A04@11"), tree(view));
        assertEquals(List.of("A01", "A02", "A03"), available(view));
    }

    @Test
    void categoriesAndSearchAreKeptAndSaveStoresTheWholeTree() {
        HostView view = Host.open("fsa_stdrpts", null);
        view.setValue("number", "S01");
        view.setValue("rpttype", "0");
        add(view, "btnaddsamelevel", -1, "A01", "A02");

        // With tree row 1 (A02) selected, the root-category F7 is opened; it offers only the
        // category item C01.
        view.selectRows("fsa_stdrptent", 1);
        view.openF7("rootcategory");
        HostView f7 = Host.current();
        List<DynamicObject> offered = ((BillList) f7.getControl("billlistap")).getRows();
        assertEquals(List.of("C01"), offered.stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        f7.selectRows("billlistap", 0);
        f7.click("btnok");
        // Searches only narrow the shown rows: the tree shows A02 alone and the available entry
        // A04 alone.
        view.search("searchstditems", "A02");
        assertEquals(List.of("A02@12"), tree(view));
        view.search("searchitems", "A04");
        assertEquals(List.of("A04"), available(view));

        // Save stores both tree rows despite the search, and row 1 keeps the chosen category.
        view.invokeOperation("save");
        DynamicObject saved = DataStore.get().load("fsa_stdrpts", view.getModel().getDataEntity().getPkValue());
        List<DynamicObject> rows = saved.getDynamicObjectCollection("fsa_stdrptent");
        assertEquals(List.of("11", "12"), rows.stream().map(r -> r.getString("longnumber")).collect(Collectors.toList()));
        assertEquals(category, rows.get(1).getDynamicObject("rootcategory").getPkValue());

        // Reopening rebuilds the full tree and offers only the items that are not in it.
        HostView reopened = Host.edit("fsa_stdrpts", saved.getPkValue());
        assertEquals(List.of("A01@11", "A02@12"), tree(reopened));
        assertEquals(List.of("A03", "A04"), available(reopened));
    }
}
