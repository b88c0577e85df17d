package ch.ipi.esv.util.type.delegate;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Declares a minimal support.delegate contract.
 * 
 * A Service Delegate exposes its target service and the timeout applied to its service requests.
 * 
 */
public interface ServiceDelegate {

	/**
	 * Constant used to disable {@link ServiceRequest#getResult(long, TimeUnit) request result} timeouts.
	 */
	long NO_TIMEOUT = -1;

	/**
	 * The default request timeout in milli-seconds.
	 */
	long DEFAULT_TIMEOUT_MILLIS = Tunables.getLong(ServiceDelegate.class, "timeout_millis", NO_TIMEOUT);

	/**
	 * Returns the service targeted by this support.delegate.
	 * 
	 * @return the implemented service interface.
	 */
	@Nonnull
	Class<?> getService();

	/**
	 * Returns the maximum time to wait for service request results.
	 * 
	 * @see ServiceRequest#getResult(long, java.util.concurrent.TimeUnit)
	 * 
	 * @return a positive number used as time to wait for service results or {@link #NO_TIMEOUT}.
	 */
	long getTimeoutMillis();

	/**
	 * Sets the maximum time to wait for service request results.
	 * 
	 * @param newTimeoutMillis
	 *            a positive integer representing the time to wait for results, or a value below {@code 1} to
	 *            disable the timeout.
	 * @param unit
	 *            the time unit used to specify {@code newTimeoutMillis}
	 */
	void setTimeout(long newTimeoutMillis, TimeUnit unit);
}
