// Stand-in for the platform's QFilter (host program, not rebuilt): a condition "field op value" with AND/OR
// parts, evaluated over stored records. A field may be a path through an entry or a base-data field
// ("entry.field", "basedata.field"); base data compares by pk, chars as strings and numbers by value.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject obj) {
        boolean self = property == null || test(values(obj, property));
        for (QFilter f : ands) {
            self = self && f.matches(obj);
        }
        for (QFilter f : ors) {
            self = self || f.matches(obj);
        }
        return self;
    }

    private boolean test(List<Object> actual) {
        List<Object> wanted = new ArrayList<>();
        if ("in".equals(cp) || "not in".equals(cp)) {
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(v -> wanted.add(norm(v)));
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    wanted.add(norm(Array.get(value, i)));
                }
            }
        } else {
            wanted.add(norm(value));
        }
        boolean any = false;
        for (Object a : actual) {
            Object v = norm(a);
            any = any || wanted.stream().anyMatch(w -> same(v, w));
        }
        switch (cp) {
            case "=":
            case "in":
                return any;
            case "!=":
            case "<>":
            case "not in":
                return !any;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Objects.equals(String.valueOf(a), String.valueOf(b))
                    || Objects.equals(bool(a), bool(b));
        }
        return Objects.equals(a, b);
    }

    private static Boolean bool(Object v) {
        return v == null ? null : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    /** The values at a path; an entry gives one value per row. */
    private static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                out.addAll(values(row, path));
            }
            return out;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        int dot = path.indexOf('.');
        DynamicObject o = (DynamicObject) obj;
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = o.get(head);
        if (dot < 0) {
            out.add(v);
            return out;
        }
        return values(v, path.substring(dot + 1));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        ands.forEach(f -> sb.append(" and ").append(f));
        ors.forEach(f -> sb.append(" or ").append(f));
        return sb.toString();
    }
}
