/*
 * Describes how one dimension is filtered in a sync task, and is nested, one per dimension, in the
 * dimFilters list of FSADataSyncTaskParamModel.
 */
package kd.data.fsa.model.sync;

import java.util.List;

/**
 * 同步任务维度过滤条件：数据表字段编码、源维度编码、过滤模式及成员
 */
public class FSADataSyncTaskDimFilterModel {
    private String dimName;
    private String dimNumber;
    private String srcDimNumber;
    private String filterMode;
    private List<FSADataSyncTaskMemberModel> members;

    public FSADataSyncTaskDimFilterModel() {
    }

    /**
     * The first four parameters are all Strings, so arguments must follow field order; the member
     * list is stored as given, not copied.
     */
    public FSADataSyncTaskDimFilterModel(String dimName, String dimNumber, String srcDimNumber, String filterMode,
            List<FSADataSyncTaskMemberModel> members) {
        this.dimName = dimName;
        this.dimNumber = dimNumber;
        this.srcDimNumber = srcDimNumber;
        this.filterMode = filterMode;
        this.members = members;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getSrcDimNumber() {
        return srcDimNumber;
    }

    public void setSrcDimNumber(String srcDimNumber) {
        this.srcDimNumber = srcDimNumber;
    }

    /**
     * A free string; no modes are defined or checked here.
     */
    public String getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    public List<FSADataSyncTaskMemberModel> getMembers() {
        return members;
    }

    public void setMembers(List<FSADataSyncTaskMemberModel> members) {
        this.members = members;
    }
}
