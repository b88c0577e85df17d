package ch.ipi.esv.util.type.delegate;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service requests describes a method invocation to apply to a service instance plus allows actual service instances to
 * fulfill the request by specifying results or error.
 * 
 * @see ListenableFuture
 */
public interface ServiceRequest extends ListenableFuture<Object> {

	/**
	 * Returns who provides the service targeted by this request.
	 * 
	 * @return the service interface to target.
	 */
	@Nonnull
	Class<?> getService();

	/**
	 * Returns the method to invoke on an instance of the service type specified by {@link #getService()}.
	 * 
	 * @return a method belonging to the service returned by {@link #getService()}.
	 */
	@Nonnull
	Method getMethod();

	/**
	 * Returns a future to get this request's result.
	 * 
	 * @return this request's result.
	 */
	@Nonnull
	<R> ListenableFuture<R> getResult();

	/**
	 * Waits up to {@code timeout} for this request to be fulfilled and returns its result, or fails.
	 * 
	 * @param timeout
	 *            the time to wait for this request result before timeout a service call exception.
	 * @param unit
	 *            the result retrieval's time unit.
	 * 
	 * @return the result for this request once available.
	 * 
	 * @throws Throwable
	 *             if thrown by the service implementation, or thrown for {@link #getResult(long, TimeUnit) retrieval
	 *             reasons} (timeout elapsed).
	 */
	<R> R getResult(long timeout, TimeUnit unit) throws Throwable;

	/**
	 * Forwards this request to {@code serviceImplementation}.
	 * 
	 * @param serviceImplementation
	 *            the service implementation to delegate this request to.
	 * 
	 * @throws TryAgainSolicitation
	 *             if current {@code serviceImplementation} is unsuitable and a new one should be obtained.
	 */
	boolean delegate(Object serviceImplementation) throws TryAgainSolicitation;

	/**
	 * Specifies this service request result.
	 * 
	 * If you're calling this method, you probably want {@link #delegate(Object)} to do something for you.
	 * 
	 * @param result
	 *            the new result.
	 * 
	 * @return whether the result was set.
	 * 
	 * @see #delegate(Object)
	 */
	boolean setResult(@Nullable Object result);

	/**
	 * Specifies this service request exception.
	 * 
	 * If you're calling this method, you probably want {@link #delegate(Object)} to do something for you.
	 * 
	 * @param throwable
	 *            the new exception to specify.
	 * 
	 * @return whether the exception was set.
	 * 
	 * @see #delegate(Object)
	 */
	boolean setException(Throwable throwable);
}
