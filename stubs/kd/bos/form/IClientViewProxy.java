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

    /** The headers of the grid columns last created on the client per grid key (createGridColumns). */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getColumns() {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        for (Object[] action : actions) {
            Map<String, Object> meta = action[1] instanceof Map ? (Map<String, Object>) action[1] : Map.of();
            if ("createGridColumns".equals(meta.get("methodname"))) {
                List<String> headers = new ArrayList<>();
                Map<String, Object> args = ((Map<String, Object>[]) meta.get("args"))[0];
                ((List<Map<String, Object>>) args.get("columns")).forEach(c -> headers.add(String.valueOf(c.get("header"))));
                columns.put((String) meta.get("key"), headers);
            }
        }
        return columns;
    }
}
