// Stand-in for the platform's text field (host program, not rebuilt): a click on its button reaches the listener's
// click with the field as source.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.HostView;

public class TextEdit extends Control {
    public void addButtonClickListener(ClickListener listener) {
        ((HostView) getView()).listenClick(listener, getKey());
    }
}
