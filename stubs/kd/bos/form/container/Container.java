// Stand-in for the platform's container control (host program, not rebuilt): its child controls, and the controls a
// plug-in adds at run time as client metadata (kept for the console to print) or deletes by key.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> added = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        added.addAll(controls);
    }

    public void deleteControls(String... keys) {
        added.removeIf(c -> List.of(keys).contains(c.get("key")));
    }

    /** Dropping other controls in is a designer matter, not part of the stand-in. */
    public void setDroppable(boolean droppable) {
    }

    /** The texts of the added controls, one line per child of each added panel. */
    @SuppressWarnings("unchecked")
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> panel : added) {
            for (Map<String, Object> child : (List<Map<String, Object>>) panel.getOrDefault("items", List.of())) {
                StringBuilder sb = new StringBuilder();
                ((List<Map<String, Object>>) child.getOrDefault("items", List.of())).forEach(l -> sb.append(l.get("text")));
                lines.add(sb.toString());
            }
        }
        return lines;
    }
}
