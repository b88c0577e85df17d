/*
 * Stores trails through a pager and lets JMX clients rotate the page and analyze the page just
 * closed. analyzeTrail optionally prints each trail, pages it when it is long enough or empty
 * paging is enabled, and then forwards it down the chain. currentPage is shared with
 * TrailPagingModule's filename iterator, which sets it each time a new page file is named; the
 * rotation operation polls it to learn that the old file is finished. Both flags are volatile so
 * values set through JMX reach the pool threads running analyzeTrail.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.pager.CountingPager;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.analyzer.Analyzers;
import ch.ipi.esv.util.performance.trail.analyzer.LoggingTreeFormatter;
import ch.ipi.esv.util.performance.trail.store.proto.TrailProtoReader;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * <p>
 * <code>ch.ipi.esv.util.performance.trail.monitor.Monitor</code> that pages
 * <code>ch.ipi.esv.util.performance.trail.Trail</code> objects. Used behind an <code>AsyncMonitor</code>, it becomes a
 * way to store <code>Trail</code> without disturbing the flow of the target program.
 * </p>
 */
public class TrailPagingMonitor extends RegisteredMonitor implements TrailPagingMonitorMBean {

	/**
	 * With the default of 3, a trail of length 2 is skipped unless empty paging is on.
	 */
	private static final int MIN_LENGTH =
			Tunables.getInteger(TrailPagingMonitor.class, "min_non_empty_length", 3);

	private static final Trail.Analyzer PRINTER = Analyzers.getPrintingAnalyzer();

	/**
	 * Together with the sleep below, rotation waits at most 10 × 500 ms = 5 s for the page to
	 * change.
	 */
	private static final int ASYNC_WAIT_LOOP = 10;

	private static final long ASYNC_PAGE_CHANGE_WAIT_MILLIS = 500L;

	private final CountingPager<Trail> pager;

	private final AtomicReference<File> currentPage;

	private volatile boolean pageEmpty = false;

	private volatile boolean printTrails = false;

	public TrailPagingMonitor(final Monitor next, final MBeanServer server, final ObjectName name,
			final CountingPager<Trail> pager, @Nullable final AtomicReference<File> currentPage) {
		super(next, server, name);
		Validate.notNull(pager);

		this.pager = pager;
		this.currentPage = currentPage;
	}

	@Override
	public boolean isPrintingTrails() {
		return printTrails;
	}

	@Override
	public void setPrintingTrails(final boolean enable) {
		printTrails = enable;
	}

	@Override
	public boolean isPagingEmptyTrails() {
		return pageEmpty;
	}

	@Override
	public void setPagingEmptyTrails(final boolean enable) {
		pageEmpty = enable;
	}

	@Override
	public long getTrailCount() {
		return pager.getCount();
	}

	/**
	 * Null when no tracker was given or when no page file has been named yet.
	 */
	@Override
	public File getCurrentPage() {
		if (currentPage != null) {
			return currentPage.get();
		}
		return null;
	}

	@Override
	public void newPage() {
		pager.newPage();
	}

	@Override
	public void newPageAndRunLoggingTreeFormatter() {
		newPageAndRunAnalyzer(LoggingTreeFormatter.class.getName());
	}

	@Override
	public void newPageAndRunAnalyzer(final String analyzerClassOrModule) {
		// The old page is captured before rotation so it can be read once the pager has moved on;
		// a null or empty analyzer name selects the printing analyzer.
		File p = getCurrentPage();
		if (p == null) {
			throw new RuntimeException("current page not known");
		}
		boolean analyzerUnspecified = StringUtils.isEmpty(analyzerClassOrModule);
		Trail.Analyzer analyzer = analyzerUnspecified ? PRINTER : Analyzers.createAnalyzer(analyzerClassOrModule);
		try {
			newPage();
			waitForPageChange(p);
			TrailProtoReader.runAnalyzer(analyzer, ImmutableList.of(p));
		} finally {
			// The analyzer is shut down even when waiting or reading fails.
			analyzer.shutdown();
		}
	}

	private void waitForPageChange(final File p) {
		int asyncWaitRetries = ASYNC_WAIT_LOOP;
		// Example: if the page switches after 1.2 s, three sleeps pass and the loop ends with
		// seven retries left.
		while (p.equals(getCurrentPage()) && asyncWaitRetries > 0) {
			try {
				Thread.sleep(ASYNC_PAGE_CHANGE_WAIT_MILLIS);
				asyncWaitRetries--;
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (p.equals(getCurrentPage())) {
			throw new RuntimeException("current page did not change when starting a fresh page");
		}
	}

	@Override
	public void analyzeTrail(final Trail trail) {
		if (printTrails) {
			PRINTER.analyzeTrail(trail);
		}
		final int len = trail.getLength();
		if (pageEmpty || len >= MIN_LENGTH) {
			pager.put(trail);
		}
		invokeNext(trail);
	}

	@Override
	protected void performShutdown() {
		try {
			pager.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		super.performShutdown();
	}
}
