package kd.data.fsa.common.enums;

/**
 * How a data collection field was created: custom, from the source, or as a combination measure.
 */
public enum FSAFieldTypeEnum {
    CUSTOM_FIELD("0"),
    SOURCE_FIELD("1"),
    COMBINATION_FIELD("2");

    private final String code;

    FSAFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }

    /** the constant of a code, or null for an unknown one */
    public static FSAFieldTypeEnum getEnum(String code) {
        for (FSAFieldTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
