// Stand-in for the platform's report engine (host program, not rebuilt): a report form's query. The form
// plug-ins' verifyQuery fill the query parameter (any false stops the query); the query plug-in named in the
// form's "listPlugins" runs it and gives the columns; each cell then goes through the form plug-ins'
// packageData. The view keeps the lines the client would show.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.plugin.AbstractReportFormPlugin;

final class ReportRun {
    private ReportRun() {
    }

    static boolean isReport(HostView view) {
        return view.getPlugins().stream().anyMatch(p -> p instanceof AbstractReportFormPlugin);
    }

    static void query(HostView view, FormMeta meta) {
        ReportQueryParam param = new ReportQueryParam();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                Host.log(meta.getId() + ": query stopped by verifyQuery");
                return;
            }
        }
        List<String> lines = new ArrayList<>();
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(meta.getListPlugins().get(0))
                    .getDeclaredConstructor().newInstance();
            DataSet ds = data.query(param, null);
            List<ReportColumn> columns = new ArrayList<>();
            StringBuilder head = new StringBuilder();
            // This stub passes an empty list here, whereas the platform's report engine hands
            // getColumns the columns defined for the report, so a plug-in that edits or returns
            // that list sees no designer columns.
            for (AbstractReportColumn c : data.getColumns(new ArrayList<>())) {
                ReportColumn col = (ReportColumn) c;
                columns.add(col);
                head.append(head.length() == 0 ? "" : " | ").append(col.getCaption()).append('(').append(col.getFieldKey()).append(')');
            }
            lines.add(head.toString());
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                DynamicObject rowData = new DynamicObject();
                columns.forEach(col -> rowData.set(col.getFieldKey(), row.get(col.getFieldKey())));
                StringBuilder line = new StringBuilder();
                for (ReportColumn col : columns) {
                    PackageDataEvent e = new PackageDataEvent(col, rowData);
                    view.getPlugins().stream().filter(p -> p instanceof AbstractReportFormPlugin)
                            .forEach(p -> ((AbstractReportFormPlugin) p).packageData(e));
                    Object v = rowData.get(col.getFieldKey());
                    line.append(line.length() == 0 ? "" : " | ").append(e.getFormatValue() != null ? e.getFormatValue() : v);
                }
                lines.add(line.toString());
            }
            if (ds != null) {
                ds.close();
            }
        } catch (Throwable ex) {
            throw new IllegalStateException("report query failed: " + ex, ex);
        }
        view.setReportLines(lines);
        Host.log(meta.getId() + ": report shows " + (lines.size() - 1) + " row(s)");
    }
}
