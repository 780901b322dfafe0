// Stand-in for the platform's entry grid (host program, not rebuilt): the selected rows of an entry, as the client would send them.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.HostView;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** What the user's click on a row does: the row is selected and current, then the listeners hear of it. */
    public void rowClick(int row) {
        selectRows = new int[]{row};
        getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(evt));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** What the user's selection in the client does. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    /** Rows deleted from the entry leave the selection; a selected row below them moves up with its row. */
    public void rowsDeleted(int[] rows) {
        selectRows = Arrays.stream(selectRows).filter(r -> Arrays.stream(rows).noneMatch(d -> d == r))
                .map(r -> r - (int) Arrays.stream(rows).filter(d -> d < r).count()).toArray();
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
