/*
 * Holds a report template's dimension layout as the provider's toTemplate builds it. Page
 * dimensions map a dimension number to member ids, and the viewpoint maps a dimension to one
 * member id. Each sheet gets a TmplDimPosition at its sheet index. dimTypeIndex records every
 * dimension row's position type. All maps keep insertion order, so they follow the order of the
 * template's dimension rows.
 */
package kd.data.fsa.olap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表模板：页面维、视点维（维度编码 → 成员）、各页签的行列维，以及维度位置类型（1 = 视点维）
 */
public class Template extends OlapServerBaseMetaInfo {
    private Long catalogId;
    private Map<String, List<Long>> pageDim = new LinkedHashMap<>();
    /**
     * A viewpoint entry holds null when its row listed no member ids, and the scenario filter then
     * treats that dimension as unrestricted.
     */
    private Map<String, Long> viewpoint = new LinkedHashMap<>();
    /**
     * The list index equals the sheet number, and gaps below a used sheet are padded with empty
     * positions.
     */
    private List<TmplDimPosition> tmplDimPositions = new ArrayList<>();
    private Map<String, Integer> dimTypeIndex = new LinkedHashMap<>();

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public Map<String, List<Long>> getPageDim() {
        return pageDim;
    }

    public void setPageDim(Map<String, List<Long>> pageDim) {
        this.pageDim = pageDim;
    }

    public Map<String, Long> getViewpoint() {
        return viewpoint;
    }

    public void setViewpoint(Map<String, Long> viewpoint) {
        this.viewpoint = viewpoint;
    }

    public List<TmplDimPosition> getTmplDimPositions() {
        return tmplDimPositions;
    }

    public void setTmplDimPositions(List<TmplDimPosition> tmplDimPositions) {
        this.tmplDimPositions = tmplDimPositions;
    }

    public Map<String, Integer> getDimTypeIndex() {
        return dimTypeIndex;
    }

    public void setDimTypeIndex(Map<String, Integer> dimTypeIndex) {
        this.dimTypeIndex = dimTypeIndex;
    }

    @Override
    public String toString() {
        return "Template{id=" + getId() + ", number=" + getNumber() + ", name=" + getName() + ", catalogId=" + catalogId
                + ", pageDim=" + pageDim + ", viewpoint=" + viewpoint + ", positions=" + tmplDimPositions
                + ", dimTypeIndex=" + dimTypeIndex + "}\n";
    }
}
