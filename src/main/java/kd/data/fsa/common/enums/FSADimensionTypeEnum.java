package kd.data.fsa.common.enums;

/**
 * Type of a data collection field: date, dimension or measure.
 */
public enum FSADimensionTypeEnum {
    DATE_DIM("0"),
    DATA_DIM("1"),
    MEASURE_DIM("2");

    private final String code;

    FSADimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
