/*
 * Work task types with an int code stored in sync tasks and sync logs. getByValue maps a stored
 * code back to its constant by a linear scan of all values.
 */
package kd.data.fsa.common.enums;

/**
 * 工作任务类型，value 保存在同步任务和同步日志的 tasktype 中
 */
public enum FSAWorkTaskTypeEnum {
    BCM_OLAP_Data_Sync_Task(1),
    BCM_OLAP_GROUP_Data_Sync_Task(2),
    File_Upload_Data_Task(3),
    Create_Table_Task(4),
    Drop_Table_Task(5),
    Hierarchy_Complete_Task(6);

    private final int value;

    FSAWorkTaskTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code such as 0 or 7, so callers must check before using the
     * result.
     */
    public static FSAWorkTaskTypeEnum getByValue(int value) {
        for (FSAWorkTaskTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
