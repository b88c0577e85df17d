package ch.ipi.esv.util.performance.trail.monitor;

import javax.annotation.Nullable;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <p>
 * {@link Monitor} that registers itself as an MBean under the given name and unregisters on shutdown.
 * </p>
 */
public abstract class RegisteredMonitor extends Monitor {

	private final MBeanServer server;

	private final ObjectName name;

	protected RegisteredMonitor(@Nullable final Monitor next, final MBeanServer server, final ObjectName name) {
		super(next);
		this.server = server;
		this.name = name;
		try {
			// A name already registered raises a JMException, which aborts construction unchecked.
			server.registerMBean(this, name);
		} catch (JMException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void performShutdown() {
		try {
			// A failed unregistration surfaces as an unchecked exception from shutdown.
			server.unregisterMBean(name);
		} catch (JMException e) {
			throw new RuntimeException(e);
		}
	}
}
