// Stand-in for the platform's data reader (host program, not rebuilt): a full record by pk, or null.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return pk == null ? null : DataStore.get().load(type.getName(), pk);
    }
}
