package ch.ipi.esv.util.type.delegate;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * Declares base methods for creating service delegates.
 * 
 */
public interface Requestor {

	/**
	 * Forwards service requests to {@code svc} implementing bean(s).
	 * 
	 * @param <S>
	 * @param svc
	 *            the target service interface.
	 * 
	 * @return a dynamic proxy implementing {@code svc}.
	 */
	@Nonnull
	<S> S delegate(Class<S> svc);
	
	/**
	 * Creates a request representing a service call to {@code svc} through method {@code method} with arguments {@code args}.
	 * 
	 * @param svc
	 *            the service to call.
	 * @param method
	 *            the service call method.
	 * @param args
	 *            the service call arguments.
	 * 
	 * @return a fully described service request.
	 */
	@Nonnull
	ServiceRequest request(Class<?> svc, Method method, Object[] args);
}
