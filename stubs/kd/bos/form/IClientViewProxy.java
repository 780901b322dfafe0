// Stand-in for the platform's client proxy of a view (host program, not rebuilt): the actions a plug-in sends to the
// client directly, and the entry properties it sets, kept for the console to print.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();
    private final Map<String, Object> entryProperties = new LinkedHashMap<>();

    public void addAction(String action, Object param) {
        actions.add(new Object[]{action, param});
    }

    public void setEntryProperty(String key, String property, Object value) {
        entryProperties.put(key + "." + property, value);
    }

    public List<Object[]> getActions() {
        return actions;
    }

    public Map<String, Object> getEntryProperties() {
        return entryProperties;
    }
}
