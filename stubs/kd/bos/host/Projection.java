// Stand-in for the platform's query engine (host program, not rebuilt): reads a select string ("a, b as c",
// "entry.field", "basedata.field", "count(*) as num") and an order-by string ("a desc, b ASC"), and turns the
// records of one entity into flat rows: one row per record, or per entry (and sub-entry) row when the select names
// an entry; a base-data column holds the pk, a multi-language column its OrmLocaleValue (its text in query rows).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

final class Projection {
    static final Pattern ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\w+)$");
    private static final Pattern COUNT = Pattern.compile("(?i)^count\\s*\\(\\s*(\\*|[\\w.]+)\\s*\\)$");
    private static final Pattern ORDER = Pattern.compile("(?i)^([\\w.]+)(?:\\s+(asc|desc))?$");

    /** A select item: the column name and the lower-case path it reads, or a count. */
    private static final class Column {
        private final String name;
        private final String path;
        private final boolean count;

        private Column(String name, String path, boolean count) {
            this.name = name;
            this.path = path;
            this.count = count;
        }
    }

    /** An order-by key. */
    private static final class Key {
        private final String path;
        private final boolean desc;

        private Key(String path, boolean desc) {
            this.path = path;
            this.desc = desc;
        }
    }

    private Projection() {
    }

    /**
     * The flat rows of an entity's records that match the filters, ordered, from row start (0-based) and at most
     * limit rows (no limit when limit is 0 or less). A select of counts only gives one row with the counts.
     */
    static ListDataSet select(DataStore store, String entity, String selectFields, QFilter[] filters, String orderBy,
                              int start, int limit) {
        DynamicObjectType type = FormMeta.get(entity).getEntityType();
        List<String> entries = new ArrayList<>();
        List<Column> columns = columns(type, selectFields, entries);
        List<Key> keys = keys(type, orderBy, columns);
        entries.sort(Comparator.comparingInt(p -> p.split("\\.").length));

        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject record : store.query(entity, entries.isEmpty() ? filters : null)) {
            for (Map<String, DynamicObject> row : expand(record, entries)) {
                if (entries.isEmpty() || QFilter.matchesAll(filters, narrow(record, "", row))) {
                    rows.add(row);
                }
            }
        }
        rows.sort((a, b) -> {
            for (Key k : keys) {
                int c = compare(value(store, a, k.path), value(store, b, k.path));
                if (c != 0) {
                    return k.desc ? -c : c;
                }
            }
            return 0;
        });

        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.name));
        List<Object[]> out = new ArrayList<>();
        if (columns.stream().anyMatch(c -> c.count)) {
            if (!columns.stream().allMatch(c -> c.count)) {
                throw new UnsupportedOperationException("a count beside plain columns (no group by): " + selectFields);
            }
            Object[] counts = new Object[columns.size()];
            for (int i = 0; i < counts.length; i++) {
                String path = columns.get(i).path;
                counts[i] = rows.stream().filter(r -> path == null || value(store, r, path) != null).count();
            }
            out.add(counts);
            return new ListDataSet(names, out);
        }
        int from = Math.max(0, start);
        for (int i = from; i < rows.size() && (limit <= 0 || i < from + limit); i++) {
            Object[] values = new Object[columns.size()];
            for (int c = 0; c < values.length; c++) {
                values[c] = value(store, rows.get(i), columns.get(c).path);
            }
            out.add(values);
        }
        return new ListDataSet(names, out);
    }

    private static List<Column> columns(DynamicObjectType type, String selectFields, List<String> entries) {
        List<Column> columns = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (((DynamicProperty) p).getItemType() == null) {
                    columns.add(new Column(p.getName(), p.getName().toLowerCase(), false));
                }
            }
            return columns;
        }
        for (String item : splitTopLevel(selectFields)) {
            String expr = item.trim();
            if (expr.isEmpty()) {
                continue;
            }
            String name = expr;
            Matcher alias = ALIAS.matcher(expr);
            if (alias.matches()) {
                expr = alias.group(1).trim();
                name = alias.group(2);
            }
            Matcher count = COUNT.matcher(expr);
            if (count.matches()) {
                String arg = count.group(1);
                columns.add(new Column(name, "*".equals(arg) ? null : resolve(type, arg, entries), true));
            } else {
                columns.add(new Column(name, resolve(type, expr, entries), false));
            }
        }
        return columns;
    }

    private static List<Key> keys(DynamicObjectType type, String orderBy, List<Column> columns) {
        List<Key> keys = new ArrayList<>();
        if (orderBy == null) {
            return keys;
        }
        for (String item : orderBy.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            Matcher m = ORDER.matcher(item.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("cannot read order-by " + item + " in " + orderBy);
            }
            String path = null;
            for (Column c : columns) {
                if (!c.count && c.name.equalsIgnoreCase(m.group(1))) {
                    path = c.path;
                }
            }
            keys.add(new Key(path != null ? path : resolve(type, m.group(1), null), "desc".equalsIgnoreCase(m.group(2))));
        }
        return keys;
    }

    /** Splits at commas outside parentheses. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(s.substring(from));
        return parts;
    }

    /**
     * The lower-case path of a field. Entries on the way are added to entries (when given) so that the rows are
     * expanded along them; a sub-entry may be named by its key alone. Unknown fields are refused, except x_id of
     * a base-data field x.
     */
    private static String resolve(DynamicObjectType type, String expr, List<String> entries) {
        String path = expr.trim().toLowerCase();
        String[] segs = path.split("\\.");
        if (type.getProperty(segs[0]) == null) {
            String parent = entryParent(type, segs[0]);
            if (parent != null) {
                path = parent + "." + path;
                segs = path.split("\\.");
            }
        }
        DynamicObjectType t = type;
        boolean inRecord = true;
        StringBuilder at = new StringBuilder();
        for (String seg : segs) {
            at.append(at.length() == 0 ? "" : ".").append(seg);
            DynamicProperty p = t == null ? null : (DynamicProperty) t.getProperty(seg);
            if (p == null) {
                boolean ref = t != null && seg.endsWith("_id") && t.getProperty(seg.substring(0, seg.length() - 3)) != null;
                if (t != null && !ref) {
                    throw new IllegalArgumentException("no field " + expr + " in " + type.getName());
                }
                t = null;
            } else if (p.getItemType() != null) {
                if (inRecord && entries != null && !entries.contains(at.toString())) {
                    entries.add(at.toString());
                }
                t = p.getItemType();
            } else if (p.isBasedata()) {
                FormMeta ref = FormMeta.find(p.getRefEntity());
                t = ref == null ? null : ref.getEntityType();
                inRecord = false;
            } else {
                t = null;
            }
        }
        return path;
    }

    /** The path of the entry holding a sub-entry with this key, or null. */
    private static String entryParent(DynamicObjectType type, String key) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType rowType = ((DynamicProperty) p).getItemType();
            if (rowType == null) {
                continue;
            }
            DynamicProperty sub = (DynamicProperty) rowType.getProperty(key);
            if (sub != null && sub.getItemType() != null) {
                return p.getName().toLowerCase();
            }
            String deeper = entryParent(rowType, key);
            if (deeper != null) {
                return p.getName().toLowerCase() + "." + deeper;
            }
        }
        return null;
    }

    /** One binding of entry path to entry row per result row ("" to the record); a row is null for no rows. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", record);
        rows.add(first);
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            String parent = dot < 0 ? "" : entry.substring(0, dot);
            String key = entry.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> row : rows) {
                DynamicObject owner = row.get(parent);
                DynamicObjectCollection items = owner == null ? null : owner.getDynamicObjectCollection(key);
                if (items == null || items.isEmpty()) {
                    Map<String, DynamicObject> r = new LinkedHashMap<>(row);
                    r.put(entry, null);
                    next.add(r);
                } else {
                    for (DynamicObject item : items) {
                        Map<String, DynamicObject> r = new LinkedHashMap<>(row);
                        r.put(entry, item);
                        next.add(r);
                    }
                }
            }
            rows = next;
        }
        return rows;
    }

    /** The record with each bound entry reduced to its bound row, so that filters test this row only. */
    private static DynamicObject narrow(DynamicObject obj, String prefix, Map<String, DynamicObject> row) {
        DynamicObject out = new DynamicObject(obj.getDynamicObjectType());
        for (String name : obj.getValueNames()) {
            String path = prefix.isEmpty() ? name : prefix + "." + name;
            if (row.containsKey(path)) {
                DynamicObject item = row.get(path);
                DynamicObjectCollection items = out.getDynamicObjectCollection(name);
                items.clear();
                if (item != null) {
                    items.add(narrow(item, path, row));
                }
            } else {
                out.set(name, obj.get(name));
            }
        }
        return out;
    }

    /** The value at a path in a result row: base data as its pk, a named entry as its row pk. */
    private static Object value(DataStore store, Map<String, DynamicObject> row, String path) {
        String base = "";
        for (String bound : row.keySet()) {
            if (!bound.isEmpty() && (path.equals(bound) || path.startsWith(bound + ".")) && bound.length() > base.length()) {
                base = bound;
            }
        }
        DynamicObject obj = row.get(base);
        if (obj == null || path.equals(base)) {
            return obj == null ? null : obj.getPkValue();
        }
        String[] segs = (base.isEmpty() ? path : path.substring(base.length() + 1)).split("\\.");
        Object v = obj;
        for (int i = 0; i < segs.length; i++) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(segs[i]);
            if (v instanceof DynamicObject && i < segs.length - 1) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject fresh = store.load(ref.getDynamicObjectType().getName(), ref.getPkValue());
                v = fresh != null ? fresh : ref;
            }
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** Nulls first; numbers by value, dates by time, texts by characters. */
    private static int compare(Object a, Object b) {
        if (a instanceof LocaleString) {
            a = ((LocaleString) a).getLocaleValue();
        }
        if (b instanceof LocaleString) {
            b = ((LocaleString) b).getLocaleValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        // Texts are compared by Java character codes in this stub, so upper-case letters come
        // before all lower-case ones; a database orders text by its collation instead, which can
        // give a different order.
        return a.toString().compareTo(b.toString());
    }
}
