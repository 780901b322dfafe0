// Stand-in for the sibling framework's run-time form builder (outside code, not to be had here): it saves the
// metadata of a form built at run time into the host's metadata (kd.bos.host.FormMeta), so the entity can be
// opened, queried and saved like any other, creates or alters its table in the host's store, and deletes both.
package kd.data.disf.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;
import kd.bos.host.FormMeta;

public class CustomizedDynamicFormBuilderUtil {

    /** A description of the form; an existing form's fields are loaded into it, to be added to. */
    public static CustomizedFormBuilderInfo createCustomizedFormBuilderInfo(String entityNumber, String caption,
                                                                            String baseModelId, String modelType) {
        CustomizedFormBuilderInfo info = new CustomizedFormBuilderInfo(entityNumber, caption, modelType);
        FormMeta existing = FormMeta.find(entityNumber);
        if (existing != null && existing.getSource().getJSONObject("fields") != null) {
            info.getFields().putAll(existing.getSource().getJSONObject("fields"));
        }
        return info;
    }

    /** Saves the form's metadata and creates its table, or alters it keeping the records; {"success", "message"}. */
    public static Map<String, Object> saveEntityMetaDataAndCreateTable(CustomizedFormBuilderInfo info) {
        Map<String, Object> result = new HashMap<>();
        String number = info.getEntityNumber();
        if (number == null || !number.matches("[0-9a-zA-Z_]{1,40}")) {
            result.put("success", Boolean.FALSE);
            result.put("message", "invalid entity number: " + number);
            return result;
        }
        JSONObject json = new JSONObject(true);
        json.put("id", number);
        json.put("kind", "BillFormModel".equals(info.getModelType()) ? "bill" : "form");
        json.put("name", info.getCaption());
        json.put("table", "t_" + number);
        json.put("fields", info.getFields());
        FormMeta meta = FormMeta.register(json);
        DataStore.get().alter(number, meta.getEntityType());
        result.put("success", Boolean.TRUE);
        return result;
    }

    public static void checkDesignerDataSaveResult(Map<String, Object> result, boolean throwOnFail) {
        if (throwOnFail && !Boolean.TRUE.equals(result.get("success"))) {
            throw new IllegalStateException(String.valueOf(result.get("message")));
        }
    }

    /** Deletes the form's metadata and drops its table (both callers pass false for the flag). */
    public static void deleteForm(String entityNumber, boolean flag) {
        FormMeta.unregister(entityNumber);
        DataStore.get().drop(entityNumber);
    }
}
