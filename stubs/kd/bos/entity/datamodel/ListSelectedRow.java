// Stand-in for the platform's selected list row (host program, not rebuilt).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;
    private final String name;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, String number, String name, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (number == null ? "" : "(" + number + ")");
    }
}
