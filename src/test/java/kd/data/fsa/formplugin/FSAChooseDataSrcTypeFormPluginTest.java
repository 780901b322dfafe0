/*
 * Tests fsa_choosedatasrctype opened from the home page. Saving with a chosen datasrctype opens
 * fsa_syncparam under the home view, passes the type as a custom parameter and closes the chooser.
 * Saving with no type only shows a tip and leaves the chooser as the current view.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAChooseDataSrcTypeFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void chosenTypeOpensSyncParamInParentAndCloses() {
        HostView view = Host.open("fsa_choosedatasrctype", null);
        view.setValue("datasrctype", "fileParamSource");
        view.click("save");

        // The new sync parameter form becomes Host.current. Both its parent view and its parent
        // page id point at home, not at the chooser that has just closed.
        HostView syncParam = Host.current();
        assertEquals("fsa_syncparam", syncParam.getFormShowParameter().getFormId());
        assertSame(Host.home(), syncParam.getParentView());
        assertEquals("fileParamSource", syncParam.getFormShowParameter().getCustomParam("datasrctype"));
        assertEquals(Host.home().getPageId(), ((BaseShowParameter) syncParam.getFormShowParameter()).getParentPageId());
        assertNull(Host.page(view.getPageId()));
    }

    @Test
    void emptyTypeIsRefused() {
        HostView view = Host.open("fsa_choosedatasrctype", null);
        view.click("save");

        assertEquals(List.of("tip: 请选择数据来源类型"), view.getMessages());
        assertSame(view, Host.current());
    }
}
