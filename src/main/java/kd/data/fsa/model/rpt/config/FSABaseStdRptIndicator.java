/*
 * Plain holder of three strings for one financial indicator; nothing here parses or checks the
 * formulas, so calcFormular and displayFormular can disagree unless callers keep them in step.
 */
package kd.data.fsa.model.rpt.config;

/**
 * 财务指标公式：计算公式、显示公式与描述（在指标与公式编辑页面间以JSON传递）
 */
public class FSABaseStdRptIndicator {
    /**
     * 计算公式，报表项目编号写在[]中
     */
    private String calcFormular;
    /**
     * 显示公式，报表项目以名称显示
     */
    private String displayFormular;
    /**
     * Free text, stored as given.
     */
    private String description;

    public String getCalcFormular() {
        return calcFormular;
    }

    public void setCalcFormular(String calcFormular) {
        this.calcFormular = calcFormular;
    }

    public String getDisplayFormular() {
        return displayFormular;
    }

    public void setDisplayFormular(String displayFormular) {
        this.displayFormular = displayFormular;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
