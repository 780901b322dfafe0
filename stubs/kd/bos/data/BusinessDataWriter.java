// Stand-in for the platform's data writer (host program, not rebuilt): inserts or updates full records of an
// entity in the in-memory store and gives missing ids; returns the saved objects.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

public class BusinessDataWriter {
    public static Object[] save(MainEntityType type, DynamicObject[] objs) {
        return DataStore.get().save(objs);
    }
}
