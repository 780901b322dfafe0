// Stand-in for the sibling framework's value converters (outside code, not to be had here).
package kd.data.disf.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.data.disf.enums.FSADataTypeEnum;

public class IDataValueUtil {
    /** null and blank text give null; a number its long value; other text is parsed. */
    public static Long getLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /** Blank text gives null; otherwise the parsed JSON array. */
    public static JSONArray toJSONArray(String text) {
        return StringUtils.isBlank(text) ? null : JSON.parseArray(text);
    }

    /** values[i] as a JSON object (a map is wrapped, text is parsed), or null. */
    @SuppressWarnings("unchecked")
    public static JSONObject getJSONObject(Object[] values, int i) {
        Object value = values == null || i >= values.length ? null : values[i];
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        return JSON.parseObject(value.toString());
    }

    /** A model built from its JSON array form (a JSONArray or its text) through its (JSONArray) constructor. */
    public static <T> T toBasePropObject(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        JSONArray array = value instanceof JSONArray ? (JSONArray) value : JSON.parseArray(value.toString());
        try {
            return type.getConstructor(JSONArray.class).newInstance(array);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot build " + type.getName() + " from " + value, ex);
        }
    }

    /** The data type of a field: date, decimal, integer (and long), boolean, base data, else text. */
    public static FSADataTypeEnum getDataType(IDataEntityProperty property) {
        switch (((DynamicProperty) property).getType()) {
            case "date":
                return FSADataTypeEnum.DATE_TYPE;
            case "decimal":
                return FSADataTypeEnum.FLOAT_TYPE;
            case "integer":
            case "long":
                return FSADataTypeEnum.INTEGER_TYPE;
            case "checkbox":
                return FSADataTypeEnum.BOOLEAN_TYPE;
            case "basedata":
                return FSADataTypeEnum.BASICDATA_TYPE;
            default:
                return FSADataTypeEnum.STRING_TYPE;
        }
    }
}
