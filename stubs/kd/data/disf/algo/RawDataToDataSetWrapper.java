// Stand-in for the sibling framework's DataSet wrapper (outside code, not to be had here): a DataSet over rows
// already read and reshaped from a query's DataSet, with that DataSet's columns; closing it closes the source.
package kd.data.disf.algo;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.ListDataSet;

public class RawDataToDataSetWrapper extends ListDataSet {
    private final String entityName;
    private final DataSet src;

    /** Each row holds one value per column of src, in src's order. */
    public RawDataToDataSetWrapper(String entityName, DataSet src, List<Object[]> rows) {
        super(((ListDataSet) src).getColumns(), rows);
        this.entityName = entityName;
        this.src = src;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public void close() {
        super.close();
        src.close();
    }
}
