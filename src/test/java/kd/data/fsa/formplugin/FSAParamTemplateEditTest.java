/*
 * Checks the parameter template form's plug-in check button. It takes a name in the form
 * class#method and reports whether the text has that shape, whether the class and method resolve,
 * and whether the method's parameters fit the entry rows.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSAParamTemplateEditTest {
    private HostView view;

    @BeforeEach
    void open() {
        Host.reset();
        view = Host.open("fsa_paramtemplate", null);
        // One entry row is added, so a method with one parameter passes and Math.max, which has
        // two, gets the parameter error.
        view.newEntryRow("entryentity");
    }

    private String check(String pluginName) {
        // Messages are cleared first so that index 0 is always this check's result.
        view.getMessages().clear();
        view.setValue("pluginname", pluginName);
        view.click("check");
        return view.getMessages().get(0);
    }

    @Test
    void methodWithOneParameterPerRowIsAccepted() {
        assertEquals("success: 数据参数处理插件正常", check("java.lang.Math#ABS"));
    }

    @Test
    void malformedOrUnresolvableNamesAreRefused() {
        assertEquals("error: 请录入数据参数处理插件", check(null));
        assertEquals("error: 请按格式填写参数处理插件", check("java.lang.Math"));
        assertEquals("error: 请按格式填写参数处理插件", check("java.lang.Math#"));
        assertEquals("error: 找不到类no.such.Plugin", check("no.such.Plugin#run"));
        assertEquals("error: 找不到类java.lang.Math的方法nosuch", check("java.lang.Math#nosuch"));
        assertEquals("error: 参数项错误", check("java.lang.Math#max"));
    }
}
