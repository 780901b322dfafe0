// Stand-in for the platform's reference check (host program, not rebuilt): a record is referenced when a stored
// record of any form holds it in a base-data field, in its header or its entries; header fields that a form lists
// under "noRefCheck" (references the app cleans up itself) do not count.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;
import kd.bos.host.FormMeta;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        for (FormMeta meta : FormMeta.all()) {
            if (meta.getEntityType().getAlias() == null) {
                continue;
            }
            List<Object> unchecked = meta.getSource().getJSONArray("noRefCheck");
            for (DynamicObject obj : DataStore.get().query(meta.getId(), null)) {
                if (refers(obj, entity, pk, unchecked == null ? List.of() : unchecked)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object pk, List<Object> unchecked) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (unchecked.contains(p.getName())) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (dp.isBasedata() && entity.equalsIgnoreCase(dp.getRefEntity()) && v instanceof DynamicObject
                    && String.valueOf(pk).equals(String.valueOf(((DynamicObject) v).getPkValue()))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, pk, List.of())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
