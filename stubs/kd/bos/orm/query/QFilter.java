// Stand-in for the platform's QFilter (host program, not rebuilt): a condition "field op value" with AND/OR
// parts, evaluated over stored records. A field may be a path through an entry or a base-data field
// ("entry.field", "basedata.field"); base data compares by pk, chars as strings, numbers by value and empty text
// as the one blank the platform stores for it. QFilter.of reads "field op ? and field op ?" with op =, !=, <>, in
// or not in ("in (?, ?)" takes one parameter per mark).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private static final Pattern CONDITION = Pattern.compile(
            "(?is)^\\s*([\\w.]+)\\s*(=|!=|<>|not\\s+in|in)\\s*(\\?|\\(\\s*\\?(?:\\s*,\\s*\\?)*\\s*\\))\\s*$");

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

    public String getProperty() {
        return property;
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

    /** Conditions "field op ?" joined by and; the parameters fill the marks in order. */
    public static QFilter of(String expr, Object... params) {
        Object[] args = params == null ? new Object[]{null} : params;
        QFilter result = null;
        int next = 0;
        for (String part : expr.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of cannot read \"" + part + "\" in \"" + expr + "\"");
            }
            String op = m.group(2).replaceAll("\\s+", " ").toLowerCase();
            int marks = m.group(3).replaceAll("[^?]", "").length();
            if (next + marks > args.length) {
                throw new IllegalArgumentException("QFilter.of: too few parameters for \"" + expr + "\"");
            }
            Object value;
            if (m.group(3).startsWith("(")) {
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < marks; i++) {
                    values.add(args[next++]);
                }
                value = values;
            } else {
                value = args[next++];
                boolean many = value instanceof Collection || value != null && value.getClass().isArray();
                if (op.endsWith("in") && !many) {
                    value = Collections.singletonList(value);
                }
            }
            QFilter f = new QFilter(m.group(1), op, value);
            result = result == null ? f : result.and(f);
        }
        if (next != args.length) {
            throw new IllegalArgumentException(
                    "QFilter.of: " + args.length + " parameters for " + next + " marks in \"" + expr + "\"");
        }
        return result;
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
        // Only =, !=, <>, in and not in are evaluated here, and any other operator the constructor
        // took throws once a record is tested. The platform's QFilter also takes comparisons such
        // as > and like.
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
        return "".equals(v) ? " " : v;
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
