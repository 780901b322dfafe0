// Stand-in for the platform's bill list control (host program, not rebuilt): the stored records of an entity that the list shows,
// filtered by what its set-filter listeners add each time it builds its rows, and the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.host.DataStore;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    public static final String KEY = "billlistap";

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private boolean multi = true;
    private boolean clearSelection = true;
    private ListSelectedRow currentRow;
    private final Map<Integer, List<String>> hiddenOperations = new LinkedHashMap<>();
    private boolean loaded;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private String billFormId;
    private List<QFilter> filters = new ArrayList<>();
    private Consumer<DynamicObjectCollection> packager = rows -> { };

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The filters a list F7 was opened with. */
    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** What packs the rows for the client (the list plug-ins' beforePackageData). */
    public void setPackager(Consumer<DynamicObjectCollection> packager) {
        this.packager = packager;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** Builds the rows again from the store. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        setFilterListeners.forEach(l -> l.setFilter(e));
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(e.getCustomQFilters());
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(DataStore.get().query(billFormId, all.toArray(new QFilter[0])));
        packager.accept(page);
        rows = page;
        if (clearSelection) {
            selectedRows.clear();
        }
        hiddenOperations.clear();
        loaded = true;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** What the user's selection in the client does: rows by their index in the list (one on a single-select list). */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int i = 0; i < indexes.length && (multi || i < 1); i++) {
            selectedRows.add(row(indexes[i]));
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The user clicks rows: they become the selection, and the row-click listeners hear of the first. */
    public void clickRows(int... indexes) {
        selectRows(indexes);
        ListRowClickEvent evt = new ListRowClickEvent(this, getCurrentSelectedRowInfo());
        new ArrayList<>(rowClickListeners).forEach(l -> l.listRowClick(evt));
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The filter the list shows its rows by, in place of the earlier one. */
    public void setFilterParameter(FilterParameter parameter) {
        filters = parameter.getFilter() == null ? new ArrayList<>() : new ArrayList<>(List.of(parameter.getFilter()));
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Whether a refresh drops the selection. */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** Empties the list in the client. */
    public void clearData() {
        rows = new ArrayList<>();
        selectedRows.clear();
    }

    private ListSelectedRow row(int i) {
        DynamicObject row = rows.get(i);
        return new ListSelectedRow(row.getPkValue(), text(row, "number"), text(row, "name"), i);
    }

    /** All rows the list shows; a list inside a form loads them when first asked. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        if (!loaded && billFormId != null) {
            refresh();
        }
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(row(i));
        }
        return all;
    }

    /** The row the user is on: the first one selected last, while the list still shows it; or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow != null && rows.stream().anyMatch(r -> r.getPkValue().equals(currentRow.getPrimaryKeyValue()))
                ? currentRow : null;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** What the user's click on a linked cell of a row does. */
    public void clickHyperLink(int index, String field) {
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, field, row(index));
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(evt));
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        hiddenOperations.put(row, new ArrayList<>(operationKeys));
    }

    /** The operations hidden per row index of the operation column. */
    public Map<Integer, List<String>> getHiddenOperations() {
        return hiddenOperations;
    }

    private static String text(DynamicObject row, String field) {
        return row.getDynamicObjectType().getProperty(field) == null ? null : row.getString(field);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public void clearSelection() {
        selectedRows.clear();
    }
}
