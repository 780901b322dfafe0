// Stand-in for the platform's flex panel metadata (host program, not rebuilt): a panel of child controls built at run
// time; its layout and looks are not part of the stand-in.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/**
 * Both outputs walk the child list in insertion order: the runtime Container gets each child's
 * built control, and the client map nests each child's own map under "items".
 */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        items.forEach(i -> container.getItems().add(i.buildRuntimeControl()));
        return container;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }

    public void setDirection(String direction) {
    }

    public void setShadow(boolean shadow) {
    }

    public void setCollapsible(boolean collapsible) {
    }

    public void setDefaultcollapse(boolean defaultcollapse) {
    }

    public void setBackColor(String backColor) {
    }

    public void setJustifyContent(String justifyContent) {
    }

    public void setAlignItems(String alignItems) {
    }

    public void setAlignContent(String alignContent) {
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
    }

    public void setGrow(int grow) {
    }
}
