/*
 * Builds, as a Guice private module, an asynchronous monitor chain and exposes it as the trail
 * analyzer, while concrete subclasses supply the real monitor bound under the FIRST name. That
 * monitor is wrapped in an AsyncMonitor. The AsyncMonitor's executor is sized from two tunables,
 * which configure binds as named string properties and the executor provider parses back. The
 * module also exposes the platform MBean server and a parent JMX name, which is null unless
 * overridden, and derives each monitor's own JMX name from that parent. The constructor's next
 * monitor is offered under the NEXT name so subclasses can chain further monitors.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import ch.ipi.esv.util.di.Names;
import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.performance.trail.Trail;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * <p>
 * A Guice {@link PrivateModule} that can expose a monitor.
 * </p>
 */
public abstract class AbstractMonitoringModule extends PrivateModule {

	/**
	 * Subclasses must bind their monitor under this name, and providesMonitor wraps it.
	 */
	protected static final String FIRST = "first";

	/**
	 * The constructor's next monitor is provided under this name and may be null.
	 */
	protected static final String NEXT = "next";

	private static final String PROP_NUM_THREADS = "async.threads";

	private static final String PROP_QUEUE_LENGTH = "async.queuelength";

	/**
	 * Kept as strings because they are bound through Names.bindProperties and only parsed when the
	 * executor is provided; the defaults are two threads and a queue of 100.
	 */
	private static final String ASYNC_NUM_THREADS = Tunables.getString(
			AbstractMonitoringModule.class, PROP_NUM_THREADS, "2");

	private static final String ASYNC_QUEUE_LENGTH = Tunables.getString(
			AbstractMonitoringModule.class, PROP_QUEUE_LENGTH, "100");

	private final String name;

	private final Monitor next;

	protected AbstractMonitoringModule(final String name, @Nullable final Monitor next) {
		super();
		this.name = name;
		this.next = next;
	}

	/**
	 * Returns an unbuilt builder so subclasses can add entries before configure builds it; adding
	 * the same key twice makes build fail.
	 */
	protected ImmutableMap.Builder<String, String> getConfiguration() {
		ImmutableMap.Builder<String, String> conf = ImmutableMap.builder();
		conf.put(PROP_NUM_THREADS, ASYNC_NUM_THREADS);
		conf.put(PROP_QUEUE_LENGTH, ASYNC_QUEUE_LENGTH);
		return conf;
	}

	@Override
	protected void configure() {
		Names.bindProperties(binder(), getConfiguration().build());
		bind(Trail.Analyzer.class).to(Monitor.class);

		expose(Trail.Analyzer.class);
	}

	@Provides
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private ExecutorService providesAsyncExecutor(
			@Named(PROP_NUM_THREADS) final String numAsyncThreadsProperty,
			@Named(PROP_QUEUE_LENGTH) final String queueLengthProperty) {
		// A non-numeric tunable makes parseInt throw NumberFormatException while the executor is
		// being provided.
		return AsyncMonitor.createExecutor(Integer.parseInt(numAsyncThreadsProperty),
				Integer.parseInt(queueLengthProperty));
	}

	@Exposed
	@Provides
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private Monitor providesMonitor(final ExecutorService async, @Named(FIRST) final Monitor monitor) {
		return AsyncMonitor.wrap(async, monitor);
	}

	@Exposed
	@Provides
	@Named("parent")
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private ObjectName providesParentObjectName() {
		return null;
	}

	@Exposed
	@Provides
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private MBeanServer providesMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	@Provides
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private ObjectName providesJMXName(@Nullable @Named("parent") final ObjectName parent)
			throws MalformedObjectNameException {
		return buildJMXName(parent);
	}

	/**
	 * Example: with name TrailPaging and no parent, the result is trails:name=TrailPaging,id=
	 * followed by a random UUID; with parent trails:name=TrailsManagement,id=X it keeps that
	 * domain and those keys and adds monitor=TrailPaging.
	 */
	private ObjectName buildJMXName(@Nullable final ObjectName parent) throws MalformedObjectNameException {
		if (parent == null) {
			final String id = UUID.randomUUID().toString();
			return new ObjectName(String.format("trails:name=%s,id=%s", name, id));
		}
		Hashtable<String, String> props = parent.getKeyPropertyList();
		props.put("monitor", name);
		return new ObjectName(parent.getDomain(), props);
	}

	@Provides
	@Named(NEXT)
	@SuppressWarnings(justification = "Guice Provider Method",
			value = "UPM_UNCALLED_PRIVATE_METHOD")
	private Monitor providesNext() {
		return next;
	}
}
