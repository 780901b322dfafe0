// Stand-in for the platform's query results (host program, not rebuilt): a DataSet over rows held in memory,
// the values of each row in column order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class ListDataSet extends AbstractDataSet {
    private final List<String> columns;
    private final Iterator<Object[]> rows;

    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = new ArrayList<>(rows).iterator();
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    protected Row fetchRow() {
        return rows.hasNext() ? new ListRow(columns, rows.next()) : null;
    }

    /** The remaining rows as flat objects: values set in column order under the column names, multi-language text as its text. */
    public DynamicObjectCollection toFlatObjects() {
        DynamicObjectCollection out = new DynamicObjectCollection();
        while (hasNext()) {
            ListRow values = (ListRow) next();
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < values.size(); i++) {
                Object v = values.raw(i);
                row.set(columns.get(i), v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
            }
            out.add(row);
        }
        return out;
    }
}
