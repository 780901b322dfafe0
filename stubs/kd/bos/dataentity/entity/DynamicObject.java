// Stand-in for the platform's DynamicObject (host program, not rebuilt): a record of an entity or an entry row,
// or a flat query row when it has no type. Field names match regardless of case; "x_id" reads and writes the pk
// of base-data field x.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                values.put(p.getName().toLowerCase(), ((DynamicProperty) p).newValue());
            }
        }
    }

    /** A flat row: no type, values kept as given in order. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private DynamicProperty property(String name) {
        return type == null ? null : (DynamicProperty) type.getProperty(name);
    }

    /**
     * A name that is neither a field of the type nor the "_id" form of a base-data field comes
     * back as null in this stub, because the key is simply absent, unlike the platform, which
     * throws for a property the type does not have.
     */
    public Object get(String name) {
        String key = name.toLowerCase();
        DynamicProperty p = property(name);
        if (p == null && key.endsWith("_id")) {
            DynamicProperty ref = property(name.substring(0, name.length() - 3));
            if (ref != null && ref.isBasedata()) {
                DynamicObject o = (DynamicObject) values.get(ref.getName().toLowerCase());
                return o == null ? 0L : o.getPkValue();
            }
        }
        if (p != null && p.getItemType() != null && values.get(key) == null) {
            values.put(key, new DynamicObjectCollection(p.getItemType()));
        }
        return values.get(key);
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        DynamicProperty p = property(name);
        if (p == null && key.endsWith("_id")) {
            DynamicProperty ref = property(name.substring(0, name.length() - 3));
            if (ref != null && ref.isBasedata()) {
                p = ref;
                key = ref.getName().toLowerCase();
            }
        }
        values.put(key, p == null ? value : p.convert(value));
    }

    /** The names of the values held, in order. */
    public List<String> getValueNames() {
        return new ArrayList<>(values.keySet());
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    private static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new OrmLocaleValue(v.toString());
    }

    /**
     * The pk is always the value held under "id" in this stub, whereas the platform reads the
     * type's own primary-key property, whatever its name.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
