// Stand-in for the platform's DataSet rows (host program, not rebuilt): one row of values under column names;
// names match regardless of case, a multi-language value reads as its text and a base-data value as its pk.
package kd.bos.host;

import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class ListRow implements Row {
    private final List<String> columns;
    private final Object[] values;

    public ListRow(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /** The value as held, before the text and pk conversions of get. */
    Object raw(int index) {
        return values[index];
    }

    @Override
    public Object get(int index) {
        Object v = values[index];
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public Object get(String field) {
        return get(indexOf(field));
    }

    private int indexOf(String field) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no column " + field + " in " + columns);
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String field) {
        return getString(indexOf(field));
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    @Override
    public Long getLong(String field) {
        return getLong(indexOf(field));
    }

    @Override
    public Date getDate(String field) {
        Object v = get(indexOf(field));
        return v == null || v instanceof Date ? (Date) v : new Date(((Number) v).longValue());
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(get(i));
        }
        return sb.append('}').toString();
    }
}
