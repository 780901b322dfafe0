// Stand-in for the platform's save service (host program, not rebuilt): inserts or updates full records in the
// in-memory store, entry rows included, and gives missing ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    /** The saved objects themselves, with their ids set. */
    public static Object[] save(DynamicObject[] objs) {
        return DataStore.get().save(objs);
    }

    public static void update(DynamicObject obj) {
        DataStore.get().save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        DataStore.get().save(objs);
    }
}
