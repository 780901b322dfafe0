// Stand-in for the platform's reference check (host program, not rebuilt): a record is referenced when a stored
// record of any form holds it in a base-data field, in its header or its entries.
package kd.bos.servicehelper.basedata;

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
            for (DynamicObject obj : DataStore.get().query(meta.getId(), null)) {
                if (refers(obj, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object pk) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object v = obj.get(p.getName());
            if (dp.isBasedata() && entity.equalsIgnoreCase(dp.getRefEntity()) && v instanceof DynamicObject
                    && String.valueOf(pk).equals(String.valueOf(((DynamicObject) v).getPkValue()))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
