// Stand-in for the platform's query service (host program, not rebuilt): queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.get().query(entity, filters).isEmpty();
    }
}
