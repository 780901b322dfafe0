// Stand-in for the platform's ORM (host program, not rebuilt): paged queries over the in-memory store as DataSets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The rows from row start (0-based), at most limit of them (all when 0 or less); orderBy may be null. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy,
                                int start, int limit) {
        return DataStore.get().select(entity, selectFields, filters, orderBy, start, limit);
    }
}
