// Stand-in for the sibling framework's field data types (outside code, not to be had here): the codes the app
// writes into its data-type combos and the preview reads back.
package kd.data.disf.enums;

public enum FSADataTypeEnum {
    DATE_TYPE("0"),
    BASICDATA_TYPE("1"),
    FLOAT_TYPE("2"),
    INTEGER_TYPE("3"),
    BOOLEAN_TYPE("4"),
    STRING_TYPE("5");

    private final String code;

    FSADataTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
