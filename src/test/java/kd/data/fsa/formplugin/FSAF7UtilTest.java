/*
 * Opens a page hosting RecordingTestPlugin and uses that plugin to build an FSAF7Util with a
 * caption, an action id and a parameter map. It checks what the opened F7 receives and what comes
 * back to the plugin when the F7 closes.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAF7UtilTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void opensModalF7WithParamAndDeliversItsResultUnderTheActionId() {
        HostView opener = Host.open("test_plugin_form", null);
        RecordingTestPlugin plugin = (RecordingTestPlugin) opener.getPlugins().get(0);
        Map<String, Object> param = new HashMap<>();
        // pageType InContainer goes into the map, yet the F7 still shows as modal; the map arrives
        // as a JSONObject under FSAF7Util.PARAM, with the enum as its name string and the long id
        // kept as a long.
        param.put("pageType", ShowType.InContainer);
        param.put("collectionId", 1_000_000_000_042L);
        FSAF7Util f7 = new FSAF7Util(plugin, "选择字段", "fieldCallBack", param);
        // A custom parameter set on the util before open reaches the F7's show parameter under the
        // same key.
        f7.setCustomParam("extra", "x");
        f7.open("test_plugin_form");

        HostView f7View = Host.current();
        FormShowParameter shown = f7View.getFormShowParameter();
        assertEquals("选择字段", shown.getCaption());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("x", shown.getCustomParam("extra"));
        JSONObject received = (JSONObject) shown.getCustomParam(FSAF7Util.PARAM);
        assertEquals("InContainer", received.getString("pageType"));
        assertEquals(1_000_000_000_042L, received.get("collectionId"));

        // The returned data and the action id fieldCallBack reach the plugin's recorded closed
        // event once the F7 closes.
        f7View.returnDataToParent("chosen");
        f7View.close();
        assertEquals("fieldCallBack", plugin.closed.getActionId());
        assertEquals("chosen", plugin.closed.getReturnData());
    }
}
