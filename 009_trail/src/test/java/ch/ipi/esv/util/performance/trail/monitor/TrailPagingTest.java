/*
 * Checks that trail paging writes finished trails into size-limited .trails files in a temporary
 * folder, and that TrailProtoReader replays the same milestone logs. Paging is switched on either
 * by registering TrailMonitoring or from a Guice module. It is observed and driven through the
 * TrailPaging MBean on the platform server. The page folder and page size are set once per class
 * before the module is loaded; the folder is emptied before each test and the global analyzer
 * cleared after it.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.pager.PageManagers;
import ch.ipi.esv.util.performance.trail.StackTrailManager;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.Trails;
import ch.ipi.esv.util.performance.trail.store.proto.MessagePager;
import ch.ipi.esv.util.performance.trail.store.proto.TrailProtoPager;
import ch.ipi.esv.util.performance.trail.store.proto.TrailProtoReader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrailPagingTest {

	/**
	 * Static, because the tunables must point at the folder before any test runs.
	 */
	@TempDir
	static File dir;

	/**
	 * The monitoring MBeans are queried and invoked on the platform server.
	 */
	private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

	private final StackTrailManager manager = new StackTrailManager();

	private final List<Trail> recorded = new ArrayList<>();

	/** Pages through file channels, 512 bytes each. */
	public static class SmallChannelPagingModule extends TrailPagingModule {
		public SmallChannelPagingModule() {
			// Overrides the 1024-byte tunable with 512-byte file-channel pages.
			super(null, 512, false, false);
		}
	}

	/** Collects the trails it is given. */
	public static class Collector implements Trail.Analyzer {
		/**
		 * Static so the test can see what an instance created from the class name receives;
		 * copy-on-write because it may be filled from another thread.
		 */
		static final List<Trail> TRAILS = new CopyOnWriteArrayList<>();

		@Override
		public void analyzeTrail(final Trail trail) {
			TRAILS.add(trail);
		}

		@Override
		public void shutdown() {
		}
	}

	@BeforeAll
	static void pageIntoTempDir() {
		// read once, when TrailPagingModule is loaded
		Tunables.put(TrailPagingModule.class, "page_location", dir.getPath());
		// Every page file must then be at most 1024 bytes, which the first test checks.
		Tunables.put(TrailPagingModule.class, "page_size", "1024");
	}

	@BeforeEach
	void clean() throws Exception {
		FileUtils.cleanDirectory(dir);
	}

	@AfterEach
	void disable() {
		// Removes any analyzer set on Trails, so one test's paging does not receive the next
		// test's trails.
		Trails.setAnalyzer(null);
	}

	private void recordTrails(final int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Milestones vary per trail; for example, i = 4 gives A4, B, C1.
			recorded.add(manager.record("A" + i, "B", "C" + i % 3));
		}
		manager.record(); // START_0, FINISH_0 only: too short to be paged
		// Exactly one TrailPaging monitor MBean must be registered.
		ObjectName paging = Iterables.getOnlyElement(SERVER.queryNames(new ObjectName("trails:monitor=TrailPaging,*"), null));
		// Polls up to 100 times with 50 ms pauses until TrailCount equals n; the attribute is a
		// Long, so n is boxed as a Long for the comparison.
		for (int wait = 0; wait < 100 && !Long.valueOf(n).equals(SERVER.getAttribute(paging, "TrailCount")); wait++) {
			Thread.sleep(50);
		}
		assertEquals(Long.valueOf(n), SERVER.getAttribute(paging, "TrailCount"));
	}

	private static List<String> logs(final List<Trail> trails) {
		return trails.stream().map(t -> Trails.getMilestoneLog(t).toString()).collect(Collectors.toList());
	}

	private static List<File> pages() {
		File[] files = dir.listFiles();
		// Sorting by name gives the reader the pages in a fixed order.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	@Test
	void registeredMonitoringPagesTrailsToMappedFilesThatReplayTheSameHits() throws Exception {
		new TrailMonitoring(TrailPagingModule.class.getName()).register(); // activates paging on registration
		recordTrails(40);
		// Of the TrailsManagement MBeans, the monitoring itself is the one without a monitor key.
		ObjectName monitoring = Iterables.getOnlyElement(SERVER.queryNames(new ObjectName("trails:name=TrailsManagement,*"), null)
				.stream().filter(n -> n.getKeyProperty("monitor") == null).collect(Collectors.toList()));
		SERVER.unregisterMBean(monitoring); // disables monitoring: pages are closed

		assertTrue(SERVER.queryNames(new ObjectName("trails:monitor=TrailPaging,*"), null).isEmpty());
		// Forty trails do not fit in one 1024-byte page, so more than one file is expected.
		assertTrue(pages().size() > 1, pages().toString());
		assertTrue(pages().stream().allMatch(f -> f.getName().endsWith(".trails") && f.length() <= 1024));
		assertEquals(logs(recorded), logs(ImmutableList.copyOf(TrailProtoReader.readTrails(pages()))));
	}

	@Test
	void trailsAfterADroppedOversizedTrailReplayWithTheirMilestones() throws Exception {
		// 256-byte pages over at most 100 files, named 000.trails to 099.trails.
		TrailProtoPager pager = new TrailProtoPager(new MessagePager(new PageManagers.FileChannelPageManager(256,
				IntStream.range(0, 100).mapToObj(i -> new File(dir, String.format("%03d.trails", i))).iterator())));
		// Thirty long names make the trail larger than a 256-byte page; its first name, "fresh",
		// is reused by the trails written after it.
		String[] oversized = IntStream.range(0, 30).mapToObj(i -> "a-rather-long-milestone-name-" + i).toArray(String[]::new);
		oversized[0] = "fresh";
		for (int i = 0; i < 6; i++) {
			if (i == 3) {
				pager.put(manager.record(oversized)); // larger than a page: dropped
			}
			Trail trail = manager.record(i < 3 ? "a" + i : "fresh", "shared");
			recorded.add(trail);
			pager.put(trail);
		}
		pager.close();

		// The count is 6 because the dropped trail is not counted.
		assertEquals(6, pager.getCount());
		assertEquals(logs(recorded), logs(ImmutableList.copyOf(TrailProtoReader.readTrails(pages()))));
	}

	@Test
	void channelPagesAreAnalyzedPageByPage() throws Exception {
		TrailMonitoring monitoring = new TrailMonitoring();
		// Pages go through 512-byte file channels, as configured by the module.
		monitoring.activateMonitoringFromGuiceModule(SmallChannelPagingModule.class.getName());
		recordTrails(10);
		ObjectName paging = Iterables.getOnlyElement(SERVER.queryNames(new ObjectName("trails:monitor=TrailPaging,*"), null));
		// CurrentPage is the file currently being written.
		File page = (File) SERVER.getAttribute(paging, "CurrentPage");

		// An unknown analyzer name fails with IllegalArgumentException, wrapped by the MBean
		// server, and the current page stays the same.
		RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class, () -> SERVER.invoke(paging,
				"newPageAndRunAnalyzer", new Object[] {"no.such.Analyzer"}, new String[] {String.class.getName()}));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
		assertEquals(page, SERVER.getAttribute(paging, "CurrentPage"));

		// With a valid analyzer, a new page is opened and the Collector receives the trails from
		// the page just closed.
		SERVER.invoke(paging, "newPageAndRunAnalyzer", new Object[] {Collector.class.getName()},
				new String[] {String.class.getName()});
		assertFalse(page.equals(SERVER.getAttribute(paging, "CurrentPage")));
		List<Trail> lastPage = recorded.subList(recorded.size() - Collector.TRAILS.size(), recorded.size());
		// The closed page held some trails but not all of them, since earlier trails went to
		// earlier pages.
		assertFalse(lastPage.isEmpty() || lastPage.size() == recorded.size(), Collector.TRAILS.toString());
		assertEquals(logs(lastPage), logs(Collector.TRAILS));

		// Taken together, all pages still replay every recorded trail.
		monitoring.disableMonitoring();
		assertEquals(logs(recorded), logs(ImmutableList.copyOf(TrailProtoReader.readTrails(pages()))));
	}
}
