// Stand-in for the platform's query service (host program, not rebuilt): flat rows over the in-memory store,
// built by the host's query engine (select string, entry rows, order-by, top).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** At most top rows; all rows when top is 0 or less. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return DataStore.get().select(entity, selectFields, filters, orderBy, 0, top).toFlatObjects();
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.get().query(entity, filters).isEmpty();
    }

    /** The rows as a DataSet (an AbstractDataSet); filters may be null. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return DataStore.get().select(entity, selectFields, filters, orderBy, 0, -1);
    }
}
