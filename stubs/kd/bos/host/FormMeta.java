// Stand-in for the platform's form metadata (host program, not rebuilt). A form is read from forms/<id>.json on
// the class path (the app's in src/main/resources, other apps' and the platform's in stubs/):
//   {"id", "kind": form|bill|base|report (for the reader), "name", "table", "plugins": [...], "listPlugins": [...],
//    "fields": {key: type | {"type", "name", "default"}}, "entries": {key: {"table", "rows", "fields", "entries"}},
//    "controls": {key: button|entrygrid|combo|billlist|billlist:<entity>|progressbar|...}, "items": {toolbar item: operation},
//    "buttons": {button: operation}, "opPlugins": {operation: [operation service plug-ins]}, "returns": class of the data
//    it returns to its parent, "operations": {operation: donothing, save, moveentryup:<entry> or moveentrydown:<entry>
//    (moves the entry's selected rows), or for an entry-delete operation the entry whose selected rows it deletes},
//    "accept": {attachment panel: [file extensions it accepts]}}
// A field type is text, combo, mulcombo, checkbox, integer, long, decimal, date, multilang or basedata:<entity>.
// Every entity and entry row has a long "id".
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();
    // forms built at run time (generated entities), stored with the data: gone after Host.reset()
    private static final Map<String, FormMeta> RUNTIME = new ConcurrentHashMap<>();

    private final String id;
    private final String name;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> items = new LinkedHashMap<>();
    private final Map<String, String> buttons = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private final Map<String, String> entryTables = new LinkedHashMap<>();
    private final Map<String, Integer> defaultRows = new LinkedHashMap<>();
    private final Map<String, List<String>> opPlugins = new LinkedHashMap<>();
    private final MainEntityType entityType;
    private final String returns;
    private final JSONObject source;

    @SuppressWarnings("unchecked")
    private FormMeta(JSONObject json) {
        source = json;
        id = json.getString("id");
        name = json.getString("name");
        addAll(plugins, json.getJSONArray("plugins"));
        addAll(listPlugins, json.getJSONArray("listPlugins"));
        putAll(controls, json.getJSONObject("controls"));
        putAll(items, json.getJSONObject("items"));
        putAll(buttons, json.getJSONObject("buttons"));
        JSONObject ops = json.getJSONObject("opPlugins");
        if (ops != null) {
            ops.forEach((k, v) -> addAll(opPlugins.computeIfAbsent(k.toLowerCase(), x -> new ArrayList<>()), (List<Object>) v));
        }
        putAll(operations, json.getJSONObject("operations"));
        entityType = new MainEntityType(id, json.getString("table"));
        returns = json.getString("returns");
        build(entityType, json);
    }

    private static void addAll(List<String> to, List<Object> from) {
        if (from != null) {
            from.forEach(o -> to.add(o.toString()));
        }
    }

    private static void putAll(Map<String, String> to, JSONObject from) {
        if (from != null) {
            from.forEach((k, v) -> to.put(k.toLowerCase(), v.toString()));
        }
    }

    private void build(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields == null || !fields.containsKey("id")) {
            type.addProperty(new DynamicProperty("id", "long", null, "ID", null, null));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                JSONObject def = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
                String t = def.isEmpty() ? f.getValue().toString() : def.getString("type");
                String ref = t.startsWith("basedata:") ? t.substring("basedata:".length()) : null;
                type.addProperty(new DynamicProperty(f.getKey(), ref == null ? t : "basedata", ref,
                        def.getString("name"), def.get("default"), null));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                DynamicObjectType rowType = new DynamicObjectType(e.getKey());
                JSONObject entry = (JSONObject) e.getValue();
                if (entry.getString("table") != null) {
                    entryTables.put(e.getKey().toLowerCase(), entry.getString("table"));
                }
                if (entry.getIntValue("rows") > 0) {
                    defaultRows.put(e.getKey(), entry.getIntValue("rows"));
                }
                build(rowType, entry);
                type.addProperty(new DynamicProperty(e.getKey(), "entry", null, null, null, rowType));
                controls.putIfAbsent(e.getKey().toLowerCase(), "entrygrid");
            }
        }
    }

    /** The form with this id, regardless of case, or null when there is none. */
    public static FormMeta find(String formId) {
        if (formId == null) {
            return null;
        }
        String key = formId.toLowerCase();
        FormMeta meta = RUNTIME.containsKey(key) ? RUNTIME.get(key) : CACHE.get(key);
        if (meta == null) {
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + key + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = new FormMeta(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            CACHE.put(key, meta);
        }
        return meta;
    }

    /** Every form in the class path's forms/ folders. */
    public static List<FormMeta> all() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = FormMeta.class.getClassLoader().getResources("forms");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        files.forEach(f -> ids.add(f.getFileName().toString()));
                    }
                }
            }
        } catch (IOException | URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        List<FormMeta> metas = new ArrayList<>(RUNTIME.values());
        for (String file : ids) {
            FormMeta meta = find(file.substring(0, file.length() - ".json".length()));
            if (meta != null) {
                metas.add(meta);
            }
        }
        return metas;
    }

    /** Registers a form built at run time, in the format of the files, replacing one of the same id. */
    public static FormMeta register(JSONObject json) {
        FormMeta meta = new FormMeta(json);
        RUNTIME.put(meta.getId().toLowerCase(), meta);
        return meta;
    }

    /** Removes a form registered at run time; false when there was none. */
    public static boolean unregister(String formId) {
        return RUNTIME.remove(formId.toLowerCase()) != null;
    }

    static void resetRuntime() {
        RUNTIME.clear();
    }

    public static FormMeta get(String formId) {
        FormMeta meta = find(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata: " + formId);
        }
        return meta;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** The control type of a key, or null. */
    public String getControlType(String key) {
        return controls.get(key.toLowerCase());
    }

    /** The operation a toolbar item runs, or null. */
    public String getItemOperation(String item) {
        return items.get(item.toLowerCase());
    }

    /** The operation a button runs after its click listeners, or null. */
    public String getButtonOperation(String button) {
        return buttons.get(button.toLowerCase());
    }

    /** The operation service plug-ins of an operation. */
    public List<String> getOpPlugins(String operateKey) {
        return opPlugins.getOrDefault(operateKey.toLowerCase(), List.of());
    }

    /** The class of the data the form returns to its parent (a JSON array returns a list of it), or null. */
    public String getReturns() {
        return returns;
    }

    /**
     * The type of an operation ("donothing" for one that only runs the plug-ins' events, "save", "moveentryup:<entry>"
     * or "moveentrydown:<entry>", else the entry it deletes rows of), or null.
     */
    public String getOperationType(String operation) {
        return operations.get(operation.toLowerCase());
    }

    /** The physical table of an entry or sub-entry (its "table" in the file), or null. */
    public String getEntryTable(String entryKey) {
        return entryTables.get(entryKey.toLowerCase());
    }

    /** The metadata the form was built from. */
    public JSONObject getSource() {
        return source;
    }

    /** The rows a new record starts with, per entry (its "rows" in the file). */
    public Map<String, Integer> getDefaultRows() {
        return defaultRows;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
