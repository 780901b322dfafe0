// Stand-in for the platform's label metadata (host program, not rebuilt): a label built at run time with its name as
// its text; its font and colour are not part of the stand-in.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        label.setText(getName() == null ? null : getName().toString());
        return label;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("text", getName() == null ? null : getName().toString());
        return map;
    }

    public void setFontSize(int fontSize) {
    }

    public void setForeColor(String foreColor) {
    }
}
