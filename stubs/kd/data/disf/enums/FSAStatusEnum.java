// Stand-in for the sibling framework's status codes (outside code, not to be had here): the status of sync tasks,
// sync logs (processing, success, failure, terminated) and data versions (enabled, disabled).
package kd.data.disf.enums;

public enum FSAStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAILURE("9"),
    TERMINATE("10"),
    ENABLE("1"),
    DISABLE("0");

    private final String code;

    FSAStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
