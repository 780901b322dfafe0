// Stand-in for the sibling framework's JSON helper (outside code, not to be had here): the base of the app's
// FSAJSONUtils; JSON through fastjson, and Java serialisation in Base64 text for values that must come back as
// the same classes.
package kd.data.disf.utils;

import java.io.Serializable;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.SerializationUtils;

public class IDataJsonUtil {
    public static String toJSONString(Object value) {
        return JSON.toJSONString(value);
    }

    /** True for valid JSON text; false for null, blank or invalid text. */
    public static boolean isJSonFormat(String text) {
        return text != null && !text.trim().isEmpty() && JSON.isValid(text);
    }

    public static String serializeToBase64(Object value) {
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize((Serializable) value));
    }

    /** The value serializeToBase64 wrote, or null for null or empty text. */
    public static Object deSerializeFromBase64(String text) {
        return text == null || text.isEmpty() ? null : SerializationUtils.deserialize(Base64.getDecoder().decode(text));
    }
}
