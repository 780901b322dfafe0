// Stand-in for the platform's report column base (host program, not rebuilt).
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
