/*
 * Drives the formula editor. It opens with a JSON item tree and a stored formula. Operator buttons
 * and tree clicks then build two forms of the formula side by side: calcformular holds the
 * bracketed item ids and displayformular holds the item texts. OK returns both forms in a JSON
 * that also carries the stored description. A form opened without parameters starts with no
 * formula, and cancel returns nothing.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSARptFormulaEditFormPluginTest {
    /**
     * Leaves A01 and A02 hang under branch 0 below root; clicking a leaf inserts its id in
     * brackets into one form and its text into the other.
     */
    private static final String TREE = "{\"id\":\"root\",\"parentid\":\"\",\"text\":\"财务指标\",\"children\":["
            + "{\"id\":\"0\",\"parentid\":\"root\",\"text\":\"资产负债表\",\"children\":["
            + "{\"id\":\"A01\",\"parentid\":\"0\",\"text\":\"货币资金\"},{\"id\":\"A02\",\"parentid\":\"0\",\"text\":\"存货\"}]}]}";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void formulaIsBuiltFromTheItemTreeAndReturned() {
        HostView view = Host.open("fsa_rptformula_edit", Map.of("treenodes", TREE,
                "formula_json", "{\"calcFormular\":\"[A02]\",\"displayFormular\":\"存货\",\"description\":\"d\"}"));
        TreeView tree = view.getControl("tv_fields");
        // The trace starts from the stored [A02]; the calls append *, (, [A01], +, then remove it,
        // -, [A02] and ).
        view.click("btnmultiplication");
        view.click("btnleft");
        tree.clickNode("A01");
        view.click("btnadd");
        // backspace drops the last token, the + just added, so the minus takes its place and the
        // result reads [A01] - [A02].
        view.click("backspace");
        view.click("btnsubtraction");
        tree.clickNode("A02");
        view.click("btnright");
        assertEquals("[A02] * ( [A01] - [A02] )", view.getModel().getValue("calcformular"));
        assertEquals("存货 * ( 货币资金 - 存货 )", view.getModel().getValue("displayformular"));

        view.click("btnok");
        // The returned JSON lists its keys alphabetically rather than in the order formula_json
        // used.
        assertEquals("{\"calcFormular\":\"[A02] * ( [A01] - [A02] )\",\"description\":\"d\","
                + "\"displayFormular\":\"存货 * ( 货币资金 - 存货 )\"}", view.getReturnData());

        HostView blank = Host.open("fsa_rptformula_edit", null);
        assertNull(blank.getModel().getValue("calcformular"));
        blank.click("btncancel");
        assertNull(blank.getReturnData());
    }
}
