/*
 * Tests fsa_choosesheet. The sheetNameList inside the customDependOn JSON becomes the choosesheet
 * combo items, in the same order. Save returns the picked name to the caller and closes the page.
 * Without a pick, save shows a tip and the page stays open.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAChooseSheetFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void offersSheetsAndReturnsTheChosenOne() {
        HostView view = Host.open("fsa_choosesheet",
                Map.of("customDependOn", "{\"sheetNameList\":[\"Sheet1\",\"利润表\"]}"));
        ComboEdit combo = view.getControl("choosesheet");
        assertEquals(List.of("Sheet1", "利润表"),
                combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));

        view.setValue("choosesheet", "利润表");
        view.click("save");

        assertEquals("利润表", view.getReturnData());
        assertNull(Host.page(view.getPageId()));
    }

    @Test
    void nothingChosenIsRefused() {
        HostView view = Host.open("fsa_choosesheet", null);
        // With null parameters and no value set, save finds choosesheet empty.
        view.click("save");

        assertEquals(List.of("tip: 请选择数据表"), view.getMessages());
        assertNotNull(Host.page(view.getPageId()));
    }
}
