package kd.data.fsa.common.enums;

/**
 * Filter mode of a dimension in a sync parameter or a report.
 */
public enum FSAFilterModeEnum {
    PRESET("1"),
    REQUIRED("2"),
    FIXED_CONDITION("3"),
    ROW_DIMENSION("4"),
    COLUMN_DIMENSION("5");

    private final String code;

    FSAFilterModeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }

    /** the constant of a stored code; callers switch on it, so an unknown code is an error */
    public static FSAFilterModeEnum getEnum(String code) {
        for (FSAFilterModeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("unknown filter mode: " + code);
    }
}
