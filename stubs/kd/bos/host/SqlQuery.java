// Stand-in for the platform's database SQL (host program, not rebuilt): runs the one shape of SQL the code sends,
//   select cols from t_x [a] [left|inner join t_y [b] on a.c = b.c] [where col op ? [and col op ?]...]
// over the stored records. A table is the "table" of an entity or of an entry in the form metadata; its columns
// are f + field key, fid (the record pk), fentryid (the entry row pk; for a sub-entry, its parent entry row pk) and
// fdetailid (the sub-entry row pk). Values in the where clause come only from the parameters.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

final class SqlQuery {
    private static final Pattern SELECT = Pattern.compile("(?is)^\\s*select\\s+(.+?)\\s+from\\s+(\\w+)"
            + "(?:\\s+(?!(?:left|inner|join|where)\\b)(\\w+))?"
            + "(?:\\s+(left\\s+(?:outer\\s+)?|inner\\s+)?join\\s+(\\w+)(?:\\s+(?!on\\b)(\\w+))?"
            + "\\s+on\\s+([\\w.]+)\\s*=\\s*([\\w.]+))?"
            + "(?:\\s+where\\s+(.+?))?\\s*;?\\s*$");

    private SqlQuery() {
    }

    static ListDataSet run(DataStore store, String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL the stand-in cannot run: " + sql);
        }
        String leftAlias = m.group(3) != null ? m.group(3) : m.group(2);
        List<DynamicObject> left = tableRows(store, m.group(2));
        boolean join = m.group(5) != null;
        String rightAlias = m.group(6) != null ? m.group(6) : m.group(5);
        List<DynamicObject> right = join ? tableRows(store, m.group(5)) : null;
        boolean inner = join && m.group(4) != null && m.group(4).trim().toLowerCase().startsWith("inner");
        QFilter where = m.group(9) == null ? null : QFilter.of(m.group(9), params == null ? new Object[0] : params);

        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject l : left) {
            List<DynamicObject> joined = new ArrayList<>();
            if (!join) {
                joined.add(combine(l, leftAlias, null, null));
            } else {
                for (DynamicObject r : right) {
                    DynamicObject c = combine(l, leftAlias, r, rightAlias);
                    Object key = lookup(c, m.group(7));
                    if (key != null && new QFilter(m.group(8), "=", key).matches(c)) {
                        joined.add(c);
                    }
                }
                if (joined.isEmpty() && !inner) {
                    joined.add(combine(l, leftAlias, null, rightAlias));
                }
            }
            for (DynamicObject c : joined) {
                if (where == null || where.matches(c)) {
                    rows.add(c);
                }
            }
        }

        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : m.group(1).split(",")) {
            String expr = item.trim();
            Matcher alias = Projection.ALIAS.matcher(expr);
            if (alias.matches()) {
                exprs.add(alias.group(1).trim());
                names.add(alias.group(2));
            } else {
                exprs.add(expr);
                names.add(expr.substring(expr.lastIndexOf('.') + 1));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject c : rows) {
            Object[] values = new Object[exprs.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = lookup(c, exprs.get(i));
            }
            out.add(values);
        }
        return new ListDataSet(names, out);
    }

    /** A joined row: the columns of both sides (the left first), and each side under its alias. */
    private static DynamicObject combine(DynamicObject l, String leftAlias, DynamicObject r, String rightAlias) {
        DynamicObject c = new DynamicObject();
        l.getValueNames().forEach(n -> c.set(n, l.get(n)));
        if (r != null) {
            r.getValueNames().stream().filter(n -> !l.getValueNames().contains(n)).forEach(n -> c.set(n, r.get(n)));
        }
        c.set(leftAlias, l);
        if (rightAlias != null) {
            c.set(rightAlias, r);
        }
        return c;
    }

    /** The value of a column, plain or qualified by alias ("b.fid"). */
    private static Object lookup(DynamicObject row, String column) {
        Object v = row;
        for (String seg : column.split("\\.")) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) v;
            if (!o.getValueNames().contains(seg.toLowerCase())) {
                throw new IllegalArgumentException("no column " + column);
            }
            v = o.get(seg);
        }
        return v;
    }

    /** The rows of a physical table, as flat column rows. */
    private static List<DynamicObject> tableRows(DataStore store, String table) {
        for (FormMeta meta : FormMeta.all()) {
            List<String> path = table.equalsIgnoreCase(meta.getEntityType().getAlias())
                    ? new ArrayList<>() : entryPath(meta, meta.getEntityType(), table);
            if (path != null) {
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject record : store.query(meta.getId(), null)) {
                    List<Object> keys = new ArrayList<>();
                    keys.add(record.getPkValue());
                    collect(record, path, keys, rows);
                }
                return rows;
            }
        }
        throw new IllegalArgumentException("no entity or entry has the table " + table);
    }

    /** The keys of the entries from the record down to the entry with this table, or null. */
    private static List<String> entryPath(FormMeta meta, DynamicObjectType type, String table) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType rowType = ((DynamicProperty) p).getItemType();
            if (rowType == null) {
                continue;
            }
            List<String> path = table.equalsIgnoreCase(meta.getEntryTable(p.getName()))
                    ? new ArrayList<>() : entryPath(meta, rowType, table);
            if (path != null) {
                path.add(0, p.getName());
                return path;
            }
        }
        return null;
    }

    /** keys: the pks of the record and of the entry rows down to obj. */
    private static void collect(DynamicObject obj, List<String> path, List<Object> keys, List<DynamicObject> out) {
        int depth = keys.size() - 1;
        if (depth == path.size()) {
            DynamicObject row = new DynamicObject();
            row.set("fid", keys.get(0));
            if (keys.size() > 1) {
                row.set("fentryid", keys.get(1));
            }
            if (keys.size() > 2) {
                row.set("fdetailid", keys.get(2));
            }
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (((DynamicProperty) p).getItemType() == null && !"id".equalsIgnoreCase(p.getName())) {
                    row.set("f" + p.getName(), column(obj.get(p.getName())));
                }
            }
            out.add(row);
            return;
        }
        for (DynamicObject item : obj.getDynamicObjectCollection(path.get(depth))) {
            List<Object> deeper = new ArrayList<>(keys);
            deeper.add(item.getPkValue());
            collect(item, path, deeper, out);
        }
    }

    /** A stored value as a column holds it: base data as its pk, text for multi-language, '1'/'0' for checkboxes. */
    private static Object column(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Character ? v.toString() : v;
    }
}
