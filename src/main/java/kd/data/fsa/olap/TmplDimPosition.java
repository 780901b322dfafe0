/*
 * Row and column layout of one template sheet, each mapping a dimension number to member ids in
 * the order the template rows list them; both maps start empty.
 */
package kd.data.fsa.olap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板一个页签的行、列维度：维度编码 → 成员id
 */
public class TmplDimPosition implements Serializable {
    private Map<String, List<Long>> rowDim = new LinkedHashMap<>();
    private Map<String, List<Long>> colDim = new LinkedHashMap<>();

    public Map<String, List<Long>> getRowDim() {
        return rowDim;
    }

    public void setRowDim(Map<String, List<Long>> rowDim) {
        this.rowDim = rowDim;
    }

    public Map<String, List<Long>> getColDim() {
        return colDim;
    }

    public void setColDim(Map<String, List<Long>> colDim) {
        this.colDim = colDim;
    }

    @Override
    public String toString() {
        return "{row=" + rowDim + ", col=" + colDim + "}";
    }
}
