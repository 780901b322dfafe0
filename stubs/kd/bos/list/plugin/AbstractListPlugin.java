// Stand-in for the platform's list plug-in base (host program, not rebuilt): the list's selection is that of its "billlistap" list.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl(BillList.KEY)).getSelectedRows();
    }

    /** The list row the user is on: the first selected one, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }

    public void clearSelection() {
        ((BillList) getControl(BillList.KEY)).clearSelection();
    }

    /** Builds the list's rows again from the store. */
    public void reload() {
        ((BillList) getControl(BillList.KEY)).refresh();
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
