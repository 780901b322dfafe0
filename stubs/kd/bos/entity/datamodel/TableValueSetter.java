// Stand-in for the platform's table value setter (host program, not rebuilt): the fields and rows that
// AbstractFormDataModel.batchCreateNewEntryRow writes into an entry.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String key, Object... defaults) {
        fields.add(key);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
