/*
 * Top-level sync task parameter: a type string, an optional model number and the list of
 * per-dimension filters.
 */
package kd.data.fsa.model.sync;

import java.util.List;

/**
 * 同步任务参数：来源类型、模型编码及本次取数的维度过滤条件（序列化后作为任务参数明细）
 */
public class FSADataSyncTaskParamModel {
    private String type;
    private String modelNumber;
    private List<FSADataSyncTaskDimFilterModel> dimFilters;

    /**
     * Leaves all three fields null, so getDimFilters may return null.
     */
    public FSADataSyncTaskParamModel() {
    }

    /**
     * Leaves modelNumber null, so call setModelNumber afterwards when one applies; the filter list
     * is stored as given.
     */
    public FSADataSyncTaskParamModel(String type, List<FSADataSyncTaskDimFilterModel> dimFilters) {
        this.type = type;
        this.dimFilters = dimFilters;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public List<FSADataSyncTaskDimFilterModel> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(List<FSADataSyncTaskDimFilterModel> dimFilters) {
        this.dimFilters = dimFilters;
    }
}
