// Stand-in for the platform's field properties (host program, not rebuilt): one field of an entity or entry
// with its type, and the conversion of values to that type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.DataStore;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final LocaleString displayName;
    private final Object defaultValue;
    private final DynamicObjectType itemType;

    /**
     * @param type text, combo, mulcombo, checkbox, integer, long, decimal, date, multilang, basedata or entry
     */
    public DynamicProperty(String name, String type, String refEntity, String displayName, Object defaultValue,
                           DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.defaultValue = defaultValue;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    /** The value a new object starts with: empty text for a text field without a default. */
    public Object newValue() {
        if (itemType != null) {
            return null;
        }
        Object v = convert(defaultValue);
        return v == null && isText() ? "" : v;
    }

    /** A field that holds text: text, combo and the like. */
    public boolean isText() {
        return !List.of("checkbox", "integer", "long", "decimal", "date", "multilang", "basedata", "entry").contains(type);
    }

    /** Converts a value to this field's type; base data accepts a pk or an object; text set to null stays null. */
    public Object convert(Object v) {
        if (v instanceof Character) {
            v = v.toString();
        }
        switch (type) {
            case "checkbox":
                if (v == null) {
                    return Boolean.FALSE;
                }
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "integer":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
            case "date":
                return v == null || v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
            case "multilang":
                return v == null ? new OrmLocaleValue() : new OrmLocaleValue(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString());
            case "basedata":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                if ("".equals(v) || "0".equals(v.toString())) {
                    return null;
                }
                return DataStore.get().load(refEntity, v);
            case "entry":
                return v;
            default:
                return v == null ? null : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        }
    }

    /** A date typed as text: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; empty text is no date. */
    private static Date parseDate(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        String pattern = t.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : t.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(t);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("not a date: " + text, ex);
        }
    }
}
