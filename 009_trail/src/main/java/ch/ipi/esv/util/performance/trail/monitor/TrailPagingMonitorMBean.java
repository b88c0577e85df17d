/*
 * JMX view of TrailPagingMonitor: toggles for printing and for paging short trails, the trail
 * count, the current page and page rotation.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import java.io.File;

import javax.annotation.Nullable;

public interface TrailPagingMonitorMBean {

	boolean isPrintingTrails();

	void setPrintingTrails(boolean enable);

	boolean isPagingEmptyTrails();

	void setPagingEmptyTrails(boolean enable);

	long getTrailCount();

	File getCurrentPage();

	void newPageAndRunLoggingTreeFormatter();

	void newPageAndRunAnalyzer(@Nullable String className);

	void newPage();
}
