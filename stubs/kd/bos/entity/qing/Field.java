// Stand-in for the platform's BI meta column (host program, not rebuilt): key, caption and value type.
package kd.bos.entity.qing;

public class Field {
    private final String key;
    private final String name;
    private final QingFieldType fieldType;

    public Field(String key, String name, QingFieldType fieldType) {
        this.key = key;
        this.name = name;
        this.fieldType = fieldType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public QingFieldType getFieldType() {
        return fieldType;
    }
}
