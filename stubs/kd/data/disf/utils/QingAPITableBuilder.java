// Stand-in for the sibling framework's BI table builder (outside code, not to be had here): the fields a data
// provider offers, in order, turned into the BI meta and into the position of each field in a data row.
package kd.data.disf.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;

public class QingAPITableBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One field: its caption and value type. */
    public static class QingField implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String caption;
        private final QingFieldType type;

        public QingField(String caption, QingFieldType type) {
            this.caption = caption;
            this.type = type;
        }
    }

    private final LinkedHashMap<String, QingField> fields = new LinkedHashMap<>();

    public QingAPITableBuilder addField(String key, String caption, QingFieldType type) {
        fields.put(key, new QingField(caption, type));
        return this;
    }

    public Map<String, QingField> getQingFieldMap() {
        return fields;
    }

    public QingMeta buildQingMeta() {
        QingMeta meta = new QingMeta();
        fields.forEach((key, f) -> meta.addColumn(new Field(key, f.caption, f.type)));
        return meta;
    }

    public Map<String, Integer> buildIndexMap() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (String key : fields.keySet()) {
            index.put(key, index.size());
        }
        return index;
    }
}
