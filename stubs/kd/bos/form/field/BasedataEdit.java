// Stand-in for the platform's base-data field control (host program, not rebuilt): its F7 lists the records of
// the field's entity that its own filter and the before-F7 listeners' filters keep.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private QFilter qFilter;

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** What opening the F7 does: the listeners see the event before the list opens. */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(e));
    }

    /** The listeners registered on a later request replace these. */
    public void listenAs(BasedataEdit later) {
        listeners = later.listeners;
    }
}
