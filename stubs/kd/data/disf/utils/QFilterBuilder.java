// Stand-in for the sibling framework's filter builder (outside code, not to be had here): conditions kept as
// plain values, so that a start parameter holding them can be serialised, and turned into QFilters on demand.
package kd.data.disf.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Object[]> conditions = new ArrayList<>();

    /** Adds "field cp value", joined to the others by and; value must be serialisable. */
    public QFilterBuilder add(String field, String cp, Serializable value) {
        conditions.add(new Object[]{field, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        QFilter[] filters = new QFilter[conditions.size()];
        for (int i = 0; i < filters.length; i++) {
            Object[] c = conditions.get(i);
            filters[i] = new QFilter((String) c[0], (String) c[1], c[2]);
        }
        return filters;
    }

    public String toFilterString() {
        StringBuilder sb = new StringBuilder();
        for (Object[] c : conditions) {
            sb.append(sb.length() == 0 ? "" : " and ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]);
        }
        return sb.toString();
    }
}
