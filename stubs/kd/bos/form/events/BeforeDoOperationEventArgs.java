// Stand-in for the platform's before-operation event (host program, not rebuilt): the source is the FormOperate;
// on a list, the list's selected rows are the operation's selected data.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedDataCollection;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedDataCollection getListSelectedData() {
        ListSelectedDataCollection data = new ListSelectedDataCollection();
        Control list = ((FormOperate) getSource()).getView().getControl(BillList.KEY);
        if (list instanceof BillList) {
            data.addAll(((BillList) list).getSelectedRows());
        }
        return data;
    }
}
