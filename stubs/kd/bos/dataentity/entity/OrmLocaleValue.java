// Stand-in for the platform's OrmLocaleValue (host program, not rebuilt): the value of a multi-language field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String get(String langCode) {
        return getLocaleValue();
    }
}
