/*
 * One selected member of a filtered dimension, listed in the members of
 * FSADataSyncTaskDimFilterModel, holding name, number, id and longNumber without checks.
 */
package kd.data.fsa.model.sync;

/**
 * 同步任务过滤成员
 */
public class FSADataSyncTaskMemberModel {
    private String name;
    private String number;
    private Long id;
    private String longNumber;

    public FSADataSyncTaskMemberModel() {
    }

    /**
     * The order is name, number, id, longNumber, and the three String arguments are easy to swap.
     */
    public FSADataSyncTaskMemberModel(String name, String number, Long id, String longNumber) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
