// Stand-in for the platform's database access (host program, not rebuilt): runs an SQL select over the in-memory
// store, tables and columns named as in the form metadata (see kd.bos.host.SqlQuery), values from the parameters.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.DataStore;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataStore.get().sql(sql, params);
    }
}
