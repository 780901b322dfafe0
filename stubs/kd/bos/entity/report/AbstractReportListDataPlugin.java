// Stand-in for the platform's report query plug-in base (host program, not rebuilt). A report form names it in
// its metadata's "listPlugins"; on each query the host hands it the parameter that the form plug-ins' verifyQuery
// filled, then asks the same instance for its columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }
}
