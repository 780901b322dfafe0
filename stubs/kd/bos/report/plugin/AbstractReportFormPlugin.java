// Stand-in for the platform's report form plug-in base (host program, not rebuilt): a form plug-in whose
// verifyQuery may stop or shape a query and whose packageData formats each cell shown.
package kd.bos.report.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void packageData(PackageDataEvent e) {
    }
}
