// Stand-in for the platform's delete service (host program, not rebuilt): deletes the matching records of an
// entity from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        DataStore.get().delete(entity, filters);
    }
}
