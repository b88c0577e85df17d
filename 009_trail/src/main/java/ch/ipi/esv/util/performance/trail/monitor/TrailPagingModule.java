package ch.ipi.esv.util.performance.trail.monitor;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.EncodingUtil;
import ch.ipi.esv.util.io.FilenameGenerators;
import ch.ipi.esv.util.io.pager.CountingPager;
import ch.ipi.esv.util.io.pager.PageManager;
import ch.ipi.esv.util.io.pager.PageManagers;
import ch.ipi.esv.util.io.pager.Pager;
import ch.ipi.esv.util.io.pager.Pagers;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.store.proto.MessagePager;
import ch.ipi.esv.util.performance.trail.store.proto.TrailProtoPager;

import com.google.inject.Exposed;
import com.google.inject.Provides;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;

/**
 * <p>
 * Configures a Guice {@link Monitor} that pages Trails to disk asynchronously.
 * </p>
 * <p>
 * Configuration is to be set in the {@value fully-qualified-name-of-{@link TrailPagingModule}} key. The following
 * properties can be configured:
 * </p>
 * <ul>
 * <li><tt>page_location</tt>, a String defining the current directory for storing the paged trails. Default is
 * <tt>System.getProperty("{@value JBOSS_LOG_PROPERTY}")</tt>.</li>
 * <li><tt>page_size</tt>, an integer defining the size in bytes of a trail page. Default is
 * {@value DEFAULT_PAGE_SIZE}.</li>
 * <li><tt>memory_mapped</tt>, a boolean defining whether the trails should use mapped memory to be paged. Default is
 * <tt>true</tt>.</li>
 * <li><tt>plain_text</tt>, a boolean defining whether the trails should be paged as text. Default is <tt>false</tt>.</li>
 * </ul>
 * <p>
 * <b>Note:</b> This module requires configuration with respect to tunables.
 * </p>
 */
public class TrailPagingModule extends AbstractMonitoringModule {

	public static final String LOCATION_NAME = "location";

	public static final String SUFFIX_NAME = "suffix";

	/**
	 * 16 MiB = 16 * 1024 * 1024 = 16777216 bytes.
	 */
	private static final int DEFAULT_PAGE_SIZE = 1024 * 1024 * 16;

	private static final String JBOSS_LOG_PROPERTY = "jboss.server.log.dir";

	// not too freakish in JBoss
	private static final String DEFAULT_LOCATION =
			System.getProperty(JBOSS_LOG_PROPERTY, FileUtils.getTempDirectoryPath());

	/**
	 * Tunables are read once at class load. The no-argument constructor uses these values.
	 */
	private static final File LOCATION = new File(Tunables.getString(TrailPagingModule.class,
			"page_location", DEFAULT_LOCATION));

	private static final int PAGE_SIZE = Tunables.getInteger(TrailPagingModule.class, "page_size",
			DEFAULT_PAGE_SIZE);

	private static final boolean MAPPED = Tunables.getBoolean(TrailPagingModule.class, "memory_mapped",
			true);

	private static final boolean TEXT_OUT = Tunables.getBoolean(TrailPagingModule.class, "plain_text",
			false);

	private final int pageSize;

	private final boolean mapped;

	private final boolean textOut;

	/**
	 * Needed for reflective creation by TrailMonitoring, which calls newInstance().
	 */
	public TrailPagingModule() {
		this(null, PAGE_SIZE, MAPPED, TEXT_OUT);
	}

	public TrailPagingModule(@Nullable final Monitor next, final int pageSize, final boolean mapped,
			final boolean textOut) {
		// "TrailPaging" becomes the monitor key of the JMX name when a parent exists.
		super("TrailPaging", next);
		this.pageSize = pageSize;
		this.mapped = mapped;
		this.textOut = textOut;
	}

	@Exposed
	@Provides
	@Named(FIRST)
	protected Monitor provideMonitor(@Nullable @Named(NEXT) final Monitor next, final MBeanServer server,
			final ObjectName name, final CountingPager<Trail> pager,
			final AtomicReference<File> currentPageFile) {
		return new TrailPagingMonitor(next, server, name, pager, currentPageFile);
	}

	@Provides
	@Singleton
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private PageManager providePageManager(final Iterator<File> filenames) {
		// Singleton, so one page manager backs the single pager.
		return mapped ? new PageManagers.MappedFilePageManager(pageSize, filenames)
				: new PageManagers.FileChannelPageManager(pageSize, filenames);
	}

	@Provides
	@Singleton
	@Named(SUFFIX_NAME)
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private String provideSuffix() {
		// The suffix follows the output format, so text pages are distinguishable from binary
		// ones.
		return textOut ? ".txt" : ".trails";
	}

	@Provides
	@Singleton
	@Named(LOCATION_NAME)
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private File provideLocation() {
		return LOCATION;
	}

	@Exposed
	@Provides
	@Singleton
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private AtomicReference<File> currentPageFile() {
		return new AtomicReference<File>();
	}

	@Provides
	@Singleton
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private Iterator<File> provideFilenames(@Named(LOCATION_NAME) final File location,
			@Named(SUFFIX_NAME) final String suffix, final AtomicReference<File> current) {
		return trackCurrentIterator(FilenameGenerators.timestampedFilesGenerator(location,
				"perf", suffix), current);
	}

	/**
	 * Every file handed out is recorded, so the tracker holds the most recently issued page file.
	 * remove() is delegated unchanged.
	 */
	private static Iterator<File> trackCurrentIterator(final Iterator<File> files, final AtomicReference<File> tracker) {
		return new Iterator<File>() {
			@Override
			public boolean hasNext() {
				return files.hasNext();
			}

			@Override
			public File next() {
				File n = files.next();
				tracker.set(n);
				return n;
			}

			@Override
			public void remove() {
				files.remove();
			}
		};
	}

	@Provides
	@Singleton
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private CountingPager<Trail> providePager(final PageManager pm) {
		if (textOut) {
			// Text mode writes each trail's string form followed by "\n" in UTF-8. Otherwise
			// trails are written as protobuf messages.
			return Pagers.createToStringPager((Pager) new Pagers.TextPager(pm, EncodingUtil.UTF8), "\n");
		}
		return new TrailProtoPager(new MessagePager(pm));
	}

	public static void activate() {
		TrailMonitoring.getInstance().activateMonitoringFromGuiceModule(TrailPagingModule.class.getName());
	}
}
