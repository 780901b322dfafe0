/*
 * Covers the indicator form's formula button and the values derived from what the editor returns.
 * The button shows a tip until a report type is set. With both report types chosen, the editor's
 * tree offers the items of those types, leaving out the one with itemtype 3. After OK, the form
 * fills the display formula, counts the referenced report types and adds entry rows, and the save
 * stores the formula. Changing the report type afterwards asks for confirmation: No restores the
 * old type and formula, and Yes clears the formula.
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
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSARptIndicatorsFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", "A01", "name", "货币资金", "rpttype", "0"));
        ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", "A02", "name", "存货", "rpttype", "0"));
        ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", "P01", "name", "营业收入", "rpttype", "1"));
        ListTestSupport.saveRecord("fsa_rptitems", Map.of("number", "C01", "name", "分类", "rpttype", "0", "itemtype", "3"));
    }

    @Test
    void formulaFromTheEditorDerivesTheReferencedReportsAndIsSaved() {
        HostView view = Host.open("fsa_rptindicators", null);
        view.setValue("number", "ZB01");
        view.click("calcformular_btn");
        assertEquals(List.of("tip: 请先填写报表类型"), view.getMessages());

        // rpttype is a comma-wrapped multi-select value; ",0,1," selects both report types used by
        // the seeded items.
        view.setValue("rpttype", ",0,1,");
        view.click("calcformular_btn");
        HostView editor = Host.current();
        TreeView tree = editor.getControl("tv_fields");
        // C01 has report type 0 too but is missing from the first branch, so items with itemtype 3
        // stay out of the tree.
        assertEquals(List.of("A01", "A02"), tree.getRoots().get(0).getChildren().get(0).getChildren().stream()
                .map(n -> n.getId()).collect(Collectors.toList()));
        tree.clickNode("A01");
        editor.click("btnadd");
        tree.clickNode("P01");
        editor.click("btnadd");
        // A02 is the last item and needs no btnadd after it, giving three items joined by two
        // pluses.
        tree.clickNode("A02");
        editor.click("btnok");

        assertEquals("货币资金 + 营业收入 + 存货", view.getModel().getValue("displayformular"));
        // Two rather than three: A01 and A02 are both type 0 and P01 is type 1, so only distinct
        // report types count.
        assertEquals(2, view.getModel().getValue("refrptcnt"));
        // One entry row per referenced item: A01, P01 and A02.
        assertEquals(3, view.getModel().getEntryRowCount("rptidxrptent"));
        view.invokeOperation("save");
        DynamicObject saved = DataStore.get().load("fsa_rptindicators", view.getModel().getDataEntity().getPkValue());
        assertEquals("[A01] + [P01] + [A02]", saved.getString("calcformular"));

        view.setValue("rpttype", ",1,");
        // No puts the old ",0,1," back and leaves the formula untouched, so declining undoes the
        // whole change.
        view.answer(MessageBoxResult.No);
        assertEquals(",0,1,", view.getModel().getValue("rpttype"));
        assertEquals("[A01] + [P01] + [A02]", view.getModel().getValue("calcformular"));
        view.setValue("rpttype", ",1,");
        view.answer(MessageBoxResult.Yes);
        assertEquals("", view.getModel().getValue("calcformular"));
    }
}
