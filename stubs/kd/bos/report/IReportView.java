// Stand-in for the platform's report view (host program, not rebuilt): a form view; the host's views are report
// views too.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
