/*
 * Creates one record through its own form, so that form's plug-ins handle it as they do for a
 * user, then closes the form and returns the new primary key.
 */
package kd.data.fsa.formplugin;

import java.util.Map;

import kd.bos.host.Host;
import kd.bos.host.HostView;

/**
 * 测试辅助：通过表单新增并保存一条记录
 */
final class ListTestSupport {
    private ListTestSupport() {
    }

    /**
     * Values are set in the map's iteration order, which Map.of does not fix; the key is read from
     * the model after close.
     */
    static Object saveRecord(String formId, Map<String, Object> values) {
        HostView form = Host.open(formId, null);
        values.forEach(form::setValue);
        form.invokeOperation("save");
        form.close();
        return form.getModel().getDataEntity().getPkValue();
    }
}
