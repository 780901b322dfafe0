// Stand-in for the platform's control metadata (host program, not rebuilt): a control a plug-in builds at run time,
// as the client metadata it sends and as the runtime control the view indexes. Looks (width, colours) are not kept.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String key;
    private String id;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
    }

    public void setStyle(Style style) {
    }

    public abstract Control buildRuntimeControl();

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("id", id);
        return map;
    }
}
