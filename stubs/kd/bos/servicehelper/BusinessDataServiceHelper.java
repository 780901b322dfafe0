// Stand-in for the platform's business data service (host program, not rebuilt): full records from the
// in-memory store (the select string is not needed: a full record serves every field and can be saved again).
// A single record is null when nothing matches; arrays and maps are empty then.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.host.FormMeta;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : DataStore.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = DataStore.get().query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /** The matching records by pk, in stored order; every record when filters is null. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.get().query(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** The stored records among the pks, by pk in the order given. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject obj = loadSingle(pk, entity);
                if (obj != null) {
                    map.put(obj.getPkValue(), obj);
                }
            }
        }
        return map;
    }

    /** The stored records among the pks, in the order given. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** A new, unsaved record with the fields' defaults and empty entries; save gives it an id. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(FormMeta.get(entity).getEntityType());
    }
}
