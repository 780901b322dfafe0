// Stand-in for the sibling framework's form-building description (outside code, not to be had here): the entity
// number, caption, model type and fields of a form built at run time. The fields are kept in the
// host's metadata format (see kd.bos.host.FormMeta).
package kd.data.disf.utils;

import com.alibaba.fastjson.JSONObject;

public class CustomizedFormBuilderInfo {
    private final String entityNumber;
    private final String caption;
    private final String modelType;
    private final JSONObject fields = new JSONObject(true);
    private boolean developer;

    CustomizedFormBuilderInfo(String entityNumber, String caption, String modelType) {
        this.entityNumber = entityNumber;
        this.caption = caption;
        this.modelType = modelType;
    }

    public void addTextField(String key, String caption, int length, String defaultValue) {
        addField(key, caption, "text", defaultValue);
    }

    public void addDecimalField(String key, String caption, String defaultValue) {
        addField(key, caption, "decimal", defaultValue);
    }

    public void addLongField(String key, String caption, String defaultValue) {
        addField(key, caption, "long", defaultValue);
    }

    public void addDateField(String key, String caption) {
        addField(key, caption, "date", null);
    }

    void addField(String key, String caption, String type, Object defaultValue) {
        JSONObject def = new JSONObject(true);
        def.put("type", type);
        def.put("name", caption);
        def.put("default", defaultValue);
        fields.put(key, def);
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getCaption() {
        return caption;
    }

    public String getModelType() {
        return modelType;
    }

    JSONObject getFields() {
        return fields;
    }
}
