// Stand-in for the platform's before-F7 event (host program, not rebuilt): the list F7 about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final ListShowParameter formShowParameter = new ListShowParameter();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    /** The field whose F7 is opening: a head field of the form. */
    public IDataEntityProperty getProperty() {
        Control c = (Control) getSource();
        return c.getView().getModel().getDataEntityType().getProperty(c.getKey());
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
