// Stand-in for the platform's AbstractDataSet (host program, not rebuilt): the base of every DataSet a query
// returns. A subclass gives its rows one at a time; this class reads one ahead so that isEmpty consumes nothing.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.DataSetCache;

public abstract class AbstractDataSet implements DataSet {
    private Row ahead;
    private boolean closed;

    /** The next row of the source, or null when there is none left. */
    protected abstract Row fetchRow();

    @Override
    public boolean hasNext() {
        if (ahead == null && !closed) {
            ahead = fetchRow();
        }
        return ahead != null;
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no more rows in the DataSet");
        }
        Row row = ahead;
        ahead = null;
        return row;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        List<Row> rows = new ArrayList<>();
        while (hasNext()) {
            rows.add(next());
        }
        return DataSetCache.put(rows);
    }

    @Override
    public void close() {
        closed = true;
        ahead = null;
    }
}
