// Stand-in for the platform's report query parameter (host program, not rebuilt): what the report form's
// verifyQuery fills and the report's query plug-in reads.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;
    private String sortInfo;
    private String sortSource;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public String getSortSource() {
        return sortSource;
    }

    public void setSortSource(String sortSource) {
        this.sortSource = sortSource;
    }
}
