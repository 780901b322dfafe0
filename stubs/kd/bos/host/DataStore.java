// Stand-in for the platform's database (host program, not rebuilt): records per entity, in memory, one store per
// process. Preset records are read from data/<entity>.json on the class path the first time an entity is touched
// (the app's presets in src/main/resources, other apps' data in stubs/). Callers get copies; save stores copies.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static DataStore instance = new DataStore();

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    public static DataStore get() {
        return instance;
    }

    /** Forgets every record: the next touch of an entity reads its presets again. */
    public static synchronized void reset() {
        instance = new DataStore();
    }

    private synchronized Map<Object, DynamicObject> table(String entity) {
        String key = entity.toLowerCase();
        Map<Object, DynamicObject> table = tables.get(key);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(key, table);
            FormMeta meta = FormMeta.get(entity);
            try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream("data/" + key + ".json")) {
                if (in != null) {
                    for (Object row : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                        DynamicObject obj = fromJson(meta.getEntityType(), (JSONObject) row);
                        table.put(pkKey(obj.getPkValue()), obj);
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return table;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = (DynamicProperty) type.getProperty(e.getKey());
            if (p != null && p.getItemType() != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) e.getValue()) {
                    rows.add(fromJson(p.getItemType(), (JSONObject) row));
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }

    private static Object pkKey(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk);
        return s.matches("-?\\d{1,18}") ? (Object) Long.parseLong(s) : s;
    }

    /** A deep copy: entry rows are copied, base-data values are shared. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject to = new DynamicObject(src.getDynamicObjectType());
        for (String name : src.getValueNames()) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = (DynamicObjectCollection) to.get(name);
                rows.clear();
                from.forEach(r -> rows.add(copy(r)));
            } else {
                to.set(name, v);
            }
        }
        return to;
    }

    public synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject obj = table(entity).get(pkKey(pk));
        return obj == null ? null : copy(obj);
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (QFilter.matchesAll(filters, obj)) {
                result.add(copy(obj));
            }
        }
        return result;
    }

    /**
     * Flat rows of an entity's records: the columns of the select string, the records matching the filters,
     * ordered by the order-by string (or stored order), from row start, at most limit rows (all when 0 or less).
     */
    public synchronized ListDataSet select(String entity, String selectFields, QFilter[] filters, String orderBy,
                                           int start, int limit) {
        return Projection.select(this, entity, selectFields, filters, orderBy, start, limit);
    }

    /** Runs an SQL select over the stored records by physical table and column names (see SqlQuery). */
    public synchronized ListDataSet sql(String sql, Object[] params) {
        return SqlQuery.run(this, sql, params);
    }

    /** Inserts or updates; gives missing ids to records and entry rows. */
    public synchronized Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            DynamicObject stored = copy(obj);
            emptyText(stored);
            table(obj.getDynamicObjectType().getName()).put(pkKey(obj.getPkValue()), stored);
        }
        return objs;
    }

    /** The platform stores a text field left null as empty text (one blank, see QFilter); it reads back as "". */
    private static void emptyText(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty d = (DynamicProperty) p;
            if (d.getItemType() != null) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::emptyText);
            } else if (d.isText() && obj.get(p.getName()) == null) {
                obj.set(p.getName(), "");
            }
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (((DynamicProperty) p).getItemType() != null) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    /** Gives an entity's stored records a new type (altered table): values of kept fields stay, new ones get defaults. */
    public synchronized void alter(String entity, DynamicObjectType type) {
        for (Map.Entry<Object, DynamicObject> e : table(entity).entrySet()) {
            DynamicObject obj = new DynamicObject(type);
            for (String name : e.getValue().getValueNames()) {
                if (type.getProperty(name) != null) {
                    obj.set(name, e.getValue().get(name));
                }
            }
            e.setValue(obj);
        }
    }

    /** Drops an entity's table with its records. */
    public synchronized void drop(String entity) {
        tables.remove(entity.toLowerCase());
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = table(entity);
        int before = table.size();
        table.values().removeIf(obj -> QFilter.matchesAll(filters, obj));
        return before - table.size();
    }
}
