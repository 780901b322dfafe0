// Stand-in for the sibling framework's BI start parameter (outside code, not to be had here): what a data
// provider needs to query its fact entity and to shape the rows for the BI engine. It travels serialised in the
// distributed cache, so everything it holds is serialisable.
package kd.data.disf.qing;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.data.disf.utils.QFilterBuilder;
import kd.data.disf.utils.QingAPITableBuilder;

public class IDataQingDataProviderCacheParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long syncParamId;
    private String factEntityName;
    private String factTableSelectFields;
    private String[] factTableOrderFields;
    private QingAPITableBuilder qingAPITableBuilder;
    private QFilterBuilder measureFilter;
    private boolean needColumnToRowTransformation;

    /** Throws when the entity, the fields, the order fields or the BI fields are missing. */
    public void validateCacheParam() {
        if (factEntityName == null || factTableSelectFields == null || factTableOrderFields == null
                || factTableOrderFields.length == 0 || qingAPITableBuilder == null
                || qingAPITableBuilder.getQingFieldMap().isEmpty()) {
            throw new KDBizException("轻分析启动参数不完整: " + this);
        }
    }

    /** The filter of the fact query (mode 1: the measure rows to show), or null for none. */
    public QFilterBuilder buildQueryMeasureFilter(int mode) {
        return measureFilter;
    }

    public void setMeasureFilter(QFilterBuilder measureFilter) {
        this.measureFilter = measureFilter;
    }

    public Long getSyncParamId() {
        return syncParamId;
    }

    public void setSyncParamId(Long syncParamId) {
        this.syncParamId = syncParamId;
    }

    public String getFactEntityName() {
        return factEntityName;
    }

    public void setFactEntityName(String factEntityName) {
        this.factEntityName = factEntityName;
    }

    public String getFactTableSelectFields() {
        return factTableSelectFields;
    }

    public void setFactTableSelectFields(String factTableSelectFields) {
        this.factTableSelectFields = factTableSelectFields;
    }

    public String[] getFactTableOrderFields() {
        return factTableOrderFields;
    }

    public void setFactTableOrderFields(String[] factTableOrderFields) {
        this.factTableOrderFields = factTableOrderFields;
    }

    public QingAPITableBuilder getQingAPITableBuilder() {
        return qingAPITableBuilder;
    }

    public void setQingAPITableBuilder(QingAPITableBuilder qingAPITableBuilder) {
        this.qingAPITableBuilder = qingAPITableBuilder;
    }

    public boolean isNeedColumnToRowTransformation() {
        return needColumnToRowTransformation;
    }

    @Override
    public String toString() {
        return "{syncParamId=" + syncParamId + ", factEntityName=" + factEntityName + ", select=" + factTableSelectFields
                + ", order=" + Arrays.toString(factTableOrderFields) + ", filter="
                + (measureFilter == null ? null : measureFilter.toFilterString()) + "}";
    }
}
