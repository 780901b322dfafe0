// Stand-in for the platform's business data service (host program, not rebuilt): full records from the
// in-memory store; null when nothing matches.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get().load(entity, pk);
    }
}
