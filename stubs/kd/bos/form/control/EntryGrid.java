// Stand-in for the platform's entry grid (host program, not rebuilt): the selected rows of an entry, as the client would send them.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.HostView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** What the user's selection in the client does. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        ((HostView) getView()).listenHyperLink(listener);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public IDataModel getModel() {
        return getView().getModel();
    }
}
