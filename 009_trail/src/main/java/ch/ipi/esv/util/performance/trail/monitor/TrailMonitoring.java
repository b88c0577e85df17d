/*
 * Lets a JMX client switch trail analysis on, replace it or turn it off at runtime. A shared
 * instance registers itself with the platform MBean server under a name with a random id. The
 * server's preRegister callback may swap in its own server and name, and postRegister records
 * success and can load a startup module. Activation loads a Guice module by class name, overrides
 * its MBean server and parent name with this bean's own, and installs the resulting monitor as the
 * analyzer in Trails; deregistration sets that analyzer to null.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import ch.ipi.esv.util.di.Names;
import ch.ipi.esv.util.logging.LogMessage;
import ch.ipi.esv.util.performance.trail.Trails;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.lang.management.ManagementFactory;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides access to trail monitoring. Any trail can in theory be given to this class.
 * </p>
 * <p>
 * Activates some default monitoring but allows much more.
 * </p>
 */
public class TrailMonitoring implements TrailMonitoringMBean {

	private static final Logger LOG = LoggerFactory.getLogger(TrailMonitoring.class);

	/**
	 * Built without a startup module, so registering it loads no monitor by itself.
	 */
	private static final TrailMonitoring INSTANCE = new TrailMonitoring();

	private final String startupModule;

	private MBeanServer container = ManagementFactory.getPlatformMBeanServer();

	private ObjectName name = defaultName();

	/**
	 * Set only by postRegister, so a repeated register call on a registered instance returns
	 * early.
	 */
	private boolean registered = false;

	public TrailMonitoring() {
		this(null);
	}

	public TrailMonitoring(@Nullable final String startupModule) {
		this.startupModule = startupModule;
	}

	/**
	 * Any failure, including the RuntimeException from register, is logged as a warning rather
	 * than thrown.
	 */
	public static void activate() {
		try {
			getInstance().register();
		} catch (Exception e) {
			LogMessage.ID_4.warnWithThrowable(e, LOG);
		}
	}

	public synchronized void register() {
		if (registered) {
			return;
		}
		try {
			container.registerMBean(this, name);
		} catch (InstanceAlreadyExistsException e) {
			throw new RuntimeException(e);
		} catch (MBeanRegistrationException e) {
			throw new RuntimeException(e);
		} catch (NotCompliantMBeanException e) {
			throw new RuntimeException(e);
		}
	}

	private ObjectName defaultName() {
		try {
			final String id = UUID.randomUUID().toString();
			// The random UUID keeps the names of separate instances distinct, e.g.
			// trails:name=TrailsManagement,id= followed by the UUID.
			return new ObjectName(String.format("trails:name=TrailsManagement," + "id=%s", id));
		} catch (MalformedObjectNameException e) {
			// Nothing can be done.
			throw new RuntimeException(e);
		}
	}

	public static TrailMonitoring getInstance() {
		return INSTANCE;
	}

	@Override
	public void disableMonitoring() {
		Trails.setAnalyzer(null);
	}

	@Override
	public void activateTrailPaging() {
		activateMonitoringFromGuiceModule(TrailPagingModule.class.getName());
	}

	@Override
	public void activateMonitoringFromGuiceModule(final String moduleClass) {
		try {
			ClassLoader cl = getClass().getClassLoader();
			// The class must be a Module with an accessible no-argument constructor that this
			// class's loader can load.
			Module module = (Module) cl.loadClass(moduleClass).newInstance();
			// The override makes the module's JMX names nest under this bean's name, since
			// AbstractMonitoringModule derives a child name from a non-null parent.
			Module overridden = Modules.override(module).with(new AbstractModule() {
				@Override
				protected void configure() {
					bind(MBeanServer.class).toInstance(container);
					bind(ObjectName.class).annotatedWith(Names.named("parent")).toInstance(name);
				}
			});
			Monitor monitor = Guice.createInjector(overridden).getInstance(Monitor.class);
			Trails.setAnalyzer(monitor);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized ObjectName preRegister(final MBeanServer server, final ObjectName beanName) throws Exception {
		container = server;
		name = beanName;
		return beanName;
	}

	@Override
	public synchronized void postRegister(final Boolean registrationDone) {
		registered = registrationDone;
		if (registrationDone && startupModule != null) {
			activateMonitoringFromGuiceModule(startupModule);
		}
	}

	@Override
	public void preDeregister() throws Exception {
		disableMonitoring();
	}

	@Override
	public void postDeregister() {
	}
}
