package ch.ipi.esv.util.type.delegate;

import ch.ipi.esv.util.event.bus.Bus;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.annotation.Exclude;
import ch.ipi.esv.util.type.annotation.Skip;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.NoSuchEJBException;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.UnsatisfiedResolutionException;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Inject;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Reflection based proxies that translate method invocations into service calls.
 * 
 */
public class Delegates {

	/**
	 * Prevents instances of this class to be created.
	 */
	private Delegates() {
		// prevent instances of this class
	}

	/**
	 * Trivially casts the support.delegate argument to a {@link ServiceDelegate}, or fails.
	 * 
	 * @param delegate
	 *            anything you think should really be a support.delegate and implement {@link ServiceDelegate}.
	 * 
	 * @return the input argument cast to ServiceDelegate.
	 */
	@Nonnull
	public static ServiceDelegate getDelegateControl(Object delegate) {
		// we insist on delegate being an instance of ServiceDelegate
		Validate.isInstanceOf(ServiceDelegate.class, delegate);

		// we may safely cast delegate
		return ServiceDelegate.class.cast(delegate);
	}

	/**
	 * The abstract base class for creating service delegates.
	 */
	public static abstract class AbstractRequestor extends ReflectiveEqualityObject implements Requestor {

		/**
		 * Creates a support.delegate and a request forwarder handler.
		 * 
		 * @see Requestor#delegate(Class)
		 */
		@Override
		public <S> S delegate(Class<S> svc) {
			// createDelegate is the override point for a custom handler. Whatever it returns must
			// implement ServiceDelegate, because invoke routes ServiceDelegate methods to the
			// handler itself.
			return createProxy(svc, createDelegate(svc));
		}

		/**
		 * Creates a new service delegate for the specified service.
		 * 
		 * @param svc
		 *            a service to delegate.
		 * 
		 * @return a support.delegate handler.
		 */
		@Nonnull
		protected RequestorDelegate createDelegate(Class<?> svc) {
			return new RequestorDelegate(svc, this);
		}

		/**
		 * Creates a dynamic proxy service instances.
		 * 
		 * @param svc
		 *            a service to represent.
		 * @param delegate
		 *            the actual support.delegate invocation handler.
		 * 
		 * @return a new proxy exposing {@code svc}.
		 */
		private <S> S createProxy(Class<S> svc, InvocationHandler delegate) {
			// we want to be able to discover whether the dynamic proxy implements ServiceDelegate
			Class<?> ifaces[] = { svc, /* new proxy instances shall allow delegate access */ServiceDelegate.class };

			// The proxy also implements ServiceDelegate so that getDelegateControl can cast it and
			// reach the handler's timeout settings. The class loader of svc must be able to see
			// ServiceDelegate as well.
			return Casting.cast(Proxy.newProxyInstance(svc.getClassLoader(), ifaces, delegate));
		}

		/**
		 * Creates a new request with the specified prerequisites and forwards it properly.
		 * 
		 * @see Requestor#request(Class, java.lang.reflect.Method, Object[])
		 */
		@Override
		public ServiceRequest request(Class<?> svc, Method method, Object[] args) {
			// The request is fully built before the hook runs, so subclasses always dispatch a
			// complete request. The returned request is the future the proxy then waits on.
			DelegateRequest req = createRequest(svc, method, args);
			
			afterRequestCreated(req);

			return req;
		}

		/**
		 * Creates a new fully described service request.
		 * 
		 * @param svc
		 *        the service to delegate
		 * @param method
		 *        the service method to call
		 * @param args
		 *        the method's arguments
		 *        
		 * @return a new request
		 */
		@Nonnull
		protected DelegateRequest createRequest(Class<?> svc, Method method, Object[] args) {
			return new DelegateRequest(svc, method, args);
		}
		
		/**
		 * Hook method called after a request has been completely created.
		 * 
		 * @param req the created request
		 */
		protected void afterRequestCreated(DelegateRequest req) { }
	}

	/**
	 * A CDI-Event driven forwarder.
	 */
	public static class CDIEventDrivenRequestor extends AbstractRequestor {
		
		// the bean manager firing request events
		private final BeanManager bm;
		
		// event qualifiers
		private final Annotation[] eventQualifiers;

		/**
		 * Creates a support.delegate that forwards service request to CDI events fired on the specified bean
		 * manager.
		 * 
		 * @param bm
		 *            the bean manager used to fire service request events.
		 * @param eventQualifiers
		 *            qualifiers to apply on fired events.
		 */
		public CDIEventDrivenRequestor(BeanManager bm, Annotation... eventQualifiers) {
			this.bm = Preconditions.checkNotNull(bm);
			this.eventQualifiers = eventQualifiers;
		}

		/**
		 * Fires the request with the specified CDI bean manager.
		 * 
		 * @see AbstractRequestor#afterRequestCreated(DelegateRequest)
		 */
		@Override
		protected void afterRequestCreated(DelegateRequest req) {
			// Observers receive the request and are expected to complete it through delegate,
			// setResult or setException. Otherwise the proxy call waits until its timeout, or
			// forever when there is none.
			bm.fireEvent(req, eventQualifiers);
		}
	}

	/**
	 * A {@link Requestor} driven by an {@link Bus BUS}: each {@link #request(Class, Method, Object[]) service
	 * request} is {@link Bus#post(Object) published} to the BUS.
	 */
	public static class BusDrivenRequestor extends AbstractRequestor {

		// injected bus
		private final Bus bus;

		/**
		 * Injected constructor.
		 * 
		 * @param bus
		 *            the bus to publish new requests to.
		 */
		@Inject
		public BusDrivenRequestor(Bus bus) {
			this.bus = Preconditions.checkNotNull(bus);
		}

		/**
		 * Posts {@code req} to {@link #bus}.
		 * 
		 * @see AbstractRequestor#afterRequestCreated(DelegateRequest)
		 */
		@Override
		protected void afterRequestCreated(DelegateRequest req) {
			// Bus subscribers must complete the request. Nothing else resolves it.
			bus.post(req);
		}

	}

	/**
	 * {@link Requestor} that delegates incoming requests to {@link BeanManager CDI}.
	 */
	public static class BeanManagerRequestor extends AbstractRequestor {

		/** the source BeanManager */
		private final BeanManager beanManager;

		/** the CDI qualifiers used to resolve service beans */
		private final Annotation[] serviceQualifiers;

		/**
		 * Creates a {@link Requestor} that forwards incoming requests to beans of the specified {@link BeanManager CDI
		 * bean manager}.
		 * 
		 * @param beanManager
		 *            bean manager providing each services with resolved beans of matching type and qualifier.
		 * @param serviceQualifiers
		 *            the service qualifiers for service request resolution.
		 */
		public BeanManagerRequestor(BeanManager beanManager, Annotation... serviceQualifiers) {
			super();

			this.beanManager = Preconditions.checkNotNull(beanManager);
			this.serviceQualifiers = Preconditions.checkNotNull(serviceQualifiers);
		}

		/**
		 * Resolves the bean to delegate {@code req} to.
		 * 
		 * @see AbstractRequestor#afterRequestCreated(DelegateRequest)
		 */
		@Override
		protected void afterRequestCreated(DelegateRequest req) {
			// The request is resolved and completed here, before request returns. The proxy's wait
			// then finds the result already set.
			delegateToBeanManager(req, beanManager, serviceQualifiers);
		}
	}

	/**
	 * Delegates send {@link RequestorDelegate#invoke(Object, java.lang.reflect.Method, Object[]) service requests} to an
	 * abstract {@link Requestor}.
	 */
	public static class RequestorDelegate extends ReflectiveEqualityObject implements ServiceDelegate,
			InvocationHandler {

		/** a singleton ensuring methods without formal parameters are correctly handled */
		private static final Object[] NO_ARGS = new Object[0];

		/** the request delegate */
		@Exclude(Skip.TO_STRING)
		private final Requestor requestor;
		/** who provides this service ? */
		private final Class<?> service;
		/** max. time to wait for service request results in milli-seconds */
		private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

		/**
		 * Injected constructor.
		 * 
		 * @param service
		 *            who provides the service implementation ?
		 * @param requestor
		 *            who forwards requests ?
		 */
		@Inject
		public RequestorDelegate(Class<?> service,
				Requestor requestor) {
			super();

			this.requestor = Preconditions.checkNotNull(requestor);
			this.service = Preconditions.checkNotNull(service);
		}

		/**
		 * Returns who provides the service targeted by this delegate.
		 * 
		 * @return a non-{@code null} class.
		 */
		@Override
		public Class<?> getService() {
			return service;
		}

		@Override
		public synchronized long getTimeoutMillis() {
			return timeoutMillis;
		}

		@Override
		public synchronized void setTimeout(long timeout, TimeUnit unit) {
			// Any value below 1 disables the timeout. For example, setTimeout(2, SECONDS) stores
			// 2000 and setTimeout(0, SECONDS) stores NO_TIMEOUT.
			timeoutMillis = timeout < 1 ? NO_TIMEOUT : unit.toMillis(timeout);
		}

		/**
		 * Delegates {@code method and args} to this object's {@link Requestor}.
		 * 
		 * @param method
		 *            a method to call on the service instance.
		 * @param args
		 *            method parameters.
		 * 
		 * @return a new request description.
		 */
		private ServiceRequest request(Method method, Object[] args) {
			return requestor.request(service, method, args);
		}

		/**
		 * Delegates the invocation elsewhere; {@code hashCode}, {@code equals}, {@code toString} and
		 * {@link ServiceDelegate} methods are handled locally.
		 */
		@Override
		public final Object invoke(Object proxy, Method method, @Nullable Object[] args) throws Throwable {
			String methodName = method.getName();
			// Proxies pass null args for methods without parameters. NO_ARGS keeps the length
			// checks and method.invoke below working.
			args = args == null ? NO_ARGS : args;

			if (args.length == 0 && methodName.equals("hashCode")) {
				// Identity based, to stay consistent with the identity equals below.
				return System.identityHashCode(proxy);
			}
			else if (args.length == 1 && methodName.equals("equals") && method.getParameterTypes()[0] == Object.class) {
				// The parameter type check lets an overloaded equals(SomeType) declared by the
				// service go to the requestor instead.
				return proxy == args[0];
			}
			else if (args.length == 0 && methodName.equals("toString")) {
				// Prints the handler, whose requestor field is excluded from toString.
				return this.toString();
			}
			else if (method.getDeclaringClass().equals(ServiceDelegate.class)) {
				// ServiceDelegate methods such as the timeout accessors run on this handler, never
				// as service requests.
				return method.invoke(this, args);
			}

			// Blocks the calling thread. The timeout is read at each call, so setTimeout affects
			// only later calls.
			return request(method, args).getResult(getTimeoutMillis(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Simple {@link ServiceRequest} implementation.
	 */
	public static class DelegateRequest extends AbstractFuture<Object> implements ServiceRequest,
			ServiceRequestDescriptionProvider {

		/** We're using an internal ID to track request... */
		private static final AtomicLong REQUEST_IDS = new AtomicLong();

		/** the current request's ID */
		private final long id;
		/** who provides the service targeted by this request ? */
		private final Class<?> service;
		/** the method to apply */
		private final Method method;
		/** the parameters to pass */
		private final Object[] params;

		/**
		 * Creates a new service request where ID is automatically generated.
		 * 
		 * @see #REQUEST_IDS
		 * 
		 * @param service
		 *            who provides the service targeted by this request ?
		 * @param method
		 *            the method to apply
		 * @param params
		 *            the parameters to pass
		 */
		public DelegateRequest(Class<?> service, Method method, Object[] params) {
			// IDs are shared by all requests of the class loader and start at 1.
			this(REQUEST_IDS.incrementAndGet(), service, method, params);
		}

		/**
		 * Creates a service request from the specified description.
		 * 
		 * @param desc
		 *        a description matching this object's type
		 */
		public DelegateRequest(ServiceRequestDescription desc) {
			// A missing key makes Optional.get fail. Numeric params are narrowed to the method's
			// parameter types, for example a Long argument for an int parameter becomes an
			// Integer.
			this(desc.getId().get(), desc.getService().get(), desc.getMethod().get(), desc
					.getParamsWithNumberDowncasts().get());
		}

		/**
		 * Creates a service request with the specified ID.
		 * 
		 * @param id
		 *            the request's ID
		 * @param service
		 *            who provides the service targeted by this request ?
		 * @param method
		 *            the method to apply
		 * @param params
		 *            the parameters to pass
		 */
		private DelegateRequest(long id, Class<?> service, Method method, Object[] params) {
			this.id = id;
			this.service = Preconditions.checkNotNull(service);
			this.method = Preconditions.checkNotNull(method);
			this.params = Preconditions.checkNotNull(params);
		}

		/**
		 * Returns a sendable description of this request.
		 * 
		 * @return the serializable description of this request.
		 */
		@Override
		public ServiceRequestDescription getServiceRequestDescription() {
			// The resulting keys are svc, method (with class, name and paramTypes), id and params.
			return ServiceRequestDescription.create(this).putId(id).putParams(params);
		}

		/**
		 * If the specified request description {@code desc} represents a {@link ServiceRequest service} request,
		 * returns a {@link DelegateRequest concrete implementation}, or fails with an {@link IllegalArgumentException}.
		 * 
		 * @param desc
		 *            a service request description.
		 * 
		 * @return a non-missing service request matching {@code desc}.
		 * 
		 * @throws IllegalArgumentException
		 *             if {@code desc} cannot represent a service request
		 */
		@Nonnull
		public static DelegateRequest parseDescription(Map<String, Object> desc) {
			try {
				// Any runtime failure, including a null key or value rejected by ImmutableMap, an
				// unknown class or no matching method, is reported as one
				// IllegalArgumentException. The copy is immutable, so put on the resulting
				// description fails.
				return new DelegateRequest(new ServiceRequestDescription(ImmutableMap.copyOf(desc)));
			}
			catch (RuntimeException e) {
				throw new IllegalArgumentException("invalid request description", e);
			}
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#getService()
		 */
		@Override
		public Class<?> getService() {
			return service;
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#getMethod()
		 */
		@Override
		public Method getMethod() {
			return method;
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#getResult()
		 */
		@Override
		public <R> ListenableFuture<R> getResult() {
			// The request is its own result future. The cast to R is unchecked.
			return Casting.cast(this);
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#getResult(long, TimeUnit)
		 */
		@Override
		public <R> R getResult(long timeout, TimeUnit unit) throws Throwable {
			try {
				// getChecked wraps checked causes, timeouts and interruptions in
				// DelegationException. Unchecked causes come wrapped in
				// UncheckedExecutionException instead.
				return getWithTimeout(timeout, unit);
			}
			catch (DelegationException e) {
				// This step throws for a timeout or for a cause the service method declares.
				// Otherwise it only tags the ID, and the wrapper is rethrown on the next line.
				handleServiceRequestException(e);
				throw e;
			}
			catch (UncheckedExecutionException e) {
				// The runtime exception thrown by the service reaches the proxy caller unwrapped.
				throw e.getCause();
			}
		}

		/**
		 * Waits for the service request to be solved and returns its result.
		 * 
		 * @param timeout
		 *            the maximum time to wait, or a non-positive value to wait without limit: if it elapses and result
		 *            isn't available, a DelegationException with a TimeoutException cause is thrown.
		 * @param unit
		 *            the time unit to use.
		 * 
		 * @return the solved service request result.
		 * 
		 * @throws DelegationException
		 *             if anything goes wrong while getting the result.
		 */
		private <R> R getWithTimeout(long timeout, TimeUnit unit) throws DelegationException {
			ListenableFuture<R> result = getResult();

			// A non-positive timeout, including NO_TIMEOUT, waits without limit.
			return timeout > 0 ? Futures.<R, DelegationException> getChecked(result,
					DelegationException.class, timeout, unit) : Futures.<R, DelegationException> getChecked(result,
					DelegationException.class);
		}

		private void handleServiceRequestException(DelegationException e) throws Throwable {
			Throwable cause = e.getCause();

			if (cause instanceof TimeoutException) {
				// cancel the service request
				cancel(true);

				throw new ServiceTimeoutException(id, service.getName());
			}
			else {
				/**
				 * Causes declared by the service method are rethrown as they are; any other cause stays wrapped and
				 * gets tagged with this request's ID.
				 */
				Class<? extends Throwable> causeType = cause.getClass();

				// Checked causes declared by the service method are thrown as is. An undeclared
				// checked exception thrown from a proxy reaches the caller as an
				// UndeclaredThrowableException.
				for (Class<?> expected : method.getExceptionTypes()) {
					if (expected.isAssignableFrom(causeType)) {
						throw cause;
					}
				}

				// Until this point the ID reads -1.
				e.setRequestId(id);
			}
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#delegate(java.lang.Object)
		 */
		@Override
		public boolean delegate(Object serviceImplementation) throws TryAgainSolicitation {
			// asserts serviceImplementation is OK
			Validate.notNull(serviceImplementation);
			// A wrong implementation type throws IllegalArgumentException to the caller and leaves
			// the request pending.
			Validate.isInstanceOf(service, serviceImplementation);

			try {
				// Returns false if the request was already completed or cancelled, for example
				// after a timeout.
				return setResult(method.invoke(serviceImplementation, params));
			}
			catch (IllegalAccessException | IllegalArgumentException e) {
				// Reflection failures complete the request exceptionally instead of propagating.
				return setException(e);
			}
			catch (InvocationTargetException e) {
				// our service has been invoked and throwed something
				Throwable cause = e.getCause();

				// The request stays pending, so the caller can retry with a fresh service
				// instance.
				if (cause instanceof NoSuchEJBException) {
					// this means the service implementation is a used-up EJB proxy
					throw new TryAgainSolicitation(cause);
				}

				// The service's own exception is stored, not the reflective wrapper.
				return setException(cause);
			}
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#setResult(java.lang.Object)
		 */
		@Override
		public boolean setResult(@Nullable Object result) {
			return set(result);
		}

		/**
		 * @see ch.ipi.esv.util.type.delegate.ServiceRequest#setException(java.lang.Throwable)
		 */
		@Override
		public boolean setException(Throwable throwable) {
			return super.setException(throwable);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			// Only the ID and method are shown, never the parameter values.
			return MoreObjects.toStringHelper(this).add("id", id).addValue(method).toString();
		}
	}

	/**
	 * Wraps a failure that occurred while getting a service request result.
	 * 
	 */
	public static class DelegationException extends Exception {

		private static final long serialVersionUID = -823526356L;

		/**
		 * -1 means the request ID has not been set.
		 */
		private long requestId = -1;

		/**
		 * Creates a delegation exception.
		 * 
		 * @param message
		 *            the detail message
		 * @param cause
		 *            the underlying failure
		 */
		public DelegationException(String message, Throwable cause) {
			// Futures.getChecked creates this type reflectively and needs a (String, Throwable)
			// constructor.
			super(message, cause);
		}

		/**
		 * Returns the ID of the failed request.
		 * 
		 * @return the request ID, or {@code -1} if not set.
		 */
		public long getRequestId() {
			return requestId;
		}

		/**
		 * Sets the ID of the failed request.
		 * 
		 * @param requestId
		 *            the request ID
		 */
		protected void setRequestId(long requestId) {
			this.requestId = requestId;
		}
	}

	/**
	 * Serializable, sendable description of a service request.
	 */
	public static class ServiceRequestDescription extends ForwardingMap<String, Object> implements Serializable {

		private static final long serialVersionUID = -823526356L;
		/** the description data */
		private final Map<String, Object> data;

		/**
		 * Creates an empty request descripton.
		 */
		protected ServiceRequestDescription() {
			// Insertion order is kept, so entries serialize in the order they were put.
			this(Maps.<String, Object> newLinkedHashMap());
		}

		/**
		 * Creates a new request description.
		 * 
		 * @param data
		 *            the description's data.
		 */
		protected ServiceRequestDescription(Map<String, Object> data) {
			// All ForwardingMap operations read and write this map directly.
			this.data = Objects.requireNonNull(data);
		}

		/**
		 * Projects the description of {@code req} to a sendable format.
		 * 
		 * @param req
		 *            a request to project.
		 * 
		 * @return a non-{@code null} descriptor of {@code req}.
		 */
		@Nonnull
		public static ServiceRequestDescription create(ServiceRequest req) {
			Map<String, Object> desc = Maps.newLinkedHashMap();

			extractTo(desc, req);

			return new ServiceRequestDescription(desc);
		}

		/**
		 * Stores the identifier of the service call.
		 * 
		 * @param id
		 *            the identifier of the service call.
		 * 
		 * @return {@code this}.
		 */
		public ServiceRequestDescription putId(long id) {
			// Writes through delegate(), which fails if the backing map is immutable.
			put("id", id);

			return this;
		}

		/**
		 * Stores the specified parameters.
		 * 
		 * @param parameters
		 *            the parameters to store.
		 * 
		 * @return {@code this}.
		 */
		public ServiceRequestDescription putParams(Object... parameters) {
			// The stored list is backed by the parameters array, not a copy of it.
			put("params", Arrays.asList(parameters));

			return this;
		}

		/**
		 * Extracts {@code req} description properties into {@code desc}.
		 * 
		 * @param desc
		 *            the target map receiving request properties.
		 * @param req
		 *            the source request to extract properties from.
		 */
		private static void extractTo(Map<String, Object> desc, ServiceRequest req) {
			// Classes are stored by name and must be loadable by name wherever the description is
			// parsed.
			desc.put("svc", req.getService().getName());

			Map<String, Object> mdesc = Maps.newLinkedHashMap();
			desc.put("method", mdesc);

			// we need to know what class dispatch the method invocation
			Method m = req.getMethod();

			// The declaring class can be a super-interface of svc.
			mdesc.put("class", m.getDeclaringClass().getName());
			mdesc.put("name", m.getName());

			// we will use parameter types to find a matching method at destination
			Class<?> parameterTypes[] = m.getParameterTypes();
			List<String> pt = Lists.<String> newArrayListWithCapacity(parameterTypes.length);

			for (Class<?> p : parameterTypes) {
				pt.add(p.getName());
			}

			// Parameter types are stored as Class.getName values, for example "int" or
			// "[Ljava.lang.String;", which ClassUtils.getClass resolves back.
			mdesc.put("paramTypes", pt);
		}
		
		@Override
		protected Map<String, Object> delegate() {
			return data;
		}

		/**
		 * Returns this service request's identifier.
		 * 
		 * @return the value this service request's ID.
		 */
		@Nonnull
		public Optional<Long> getId() {
			return find(this, Long.class, "id");
		}

		/**
		 * Returns who provides the service described hereby.
		 * 
		 * @param <T>
		 * 
		 * @return a class instance or {@code Optional.absent()}.
		 */
		@Nonnull
		public <T> Optional<Class<T>> getService() {
			Optional<String> clazz = find(this, String.class, "svc");

			if (!clazz.isPresent()) {
				return Optional.absent();
			}

			// An unknown class name throws a runtime exception instead of returning absent.
			return Optional.of(this.<T> findClass(clazz.get()));
		}

		/**
		 * Returns the method to apply to the {@link #getService() target service}
		 * 
		 * @return a method instance or {@code Optional.absent()}.
		 */
		@Nonnull
		public Optional<Method> getMethod() {
			Optional<Map<String, Object>> mdesc = find(this, Map.class, "method");

			if (!mdesc.isPresent()) {
				return Optional.absent();
			}

			Map<String, Object> methodMap = mdesc.get();
			Optional<String> name = find(methodMap, String.class, "name");
			Optional<String> clazz = find(methodMap, String.class, "class");
			Optional<Iterable<String>> paramTypes = find(methodMap, Iterable.class, "paramTypes");

			if (name.isPresent() && clazz.isPresent()) {
				// Lookup accepts compatible parameter types, not only exact ones. If nothing
				// matches, Optional.of receives null and fails.
				return Optional.of(MethodUtils.getMatchingAccessibleMethod(findClass(clazz.get()), name.get(),
						findParamClasses(paramTypes)));
			}

			return Optional.absent();
		}

		/**
		 * Returns the parameters to pass to the {@link #getMethod() target method}.
		 * 
		 * @return a collection of parameters or {@code Optional.absent()}.
		 */
		@Nonnull
		public Optional<Object[]> getParams() {
			Optional<List<Object>> params = find(this, List.class, "params");

			if (!params.isPresent()) {
				return Optional.absent();
			}

			List<Object> ps = params.get();

			// Returns a new array, so changes to it don't affect the stored list.
			return Optional.of(ps.toArray(new Object[ps.size()]));
		}

		/**
		 * Returns the parameters, downcasted wherever necessary, to pass to the {@link #getMethod() target method}.
		 * 
		 * @return a collection of parameters or {@code Optional.absent()}.
		 */
		@Nonnull
		public Optional<Object[]> getParamsWithNumberDowncasts() {
			Optional<Object[]> params = getParams();
			
			if (params.isPresent()) {
				Optional<Method> method = getMethod();
				
				if (method.isPresent()) {
					// Falls back to the raw params when the method is absent or nothing needed
					// narrowing.
					Optional<Object[]> downcasted = downcastNumberParams(method.get(), params.get());
					
					if (downcasted.isPresent()) {
						return downcasted;
					}
				}
			}
			
			return params;
		}

		/**
		 * Returns an option representing the value of key {@code key} of type {@code type}.
		 * 
		 * @param map
		 *            a map wherein we lookup a value.
		 * @param type
		 *            the type of the value to lookup.
		 * @param key
		 *            the key identifying the value to lookup.
		 * @param <V>
		 *            the type of the value to lookup.
		 * 
		 * @return an option of the lookedup value or {@code Optional.absent()}.
		 */
		@Nonnull
		private static <V> Optional<V> find(Map<String, Object> map, Class<?> type, String key) {
			// A missing key or a null value gives absent.
			return Optional.fromNullable(Casting.cast(Casting.cast(type), map.get(key)));
		}

		/**
		 * Returns the class instance matching {@code name}.
		 * 
		 * @param name
		 *            a class name.
		 * @param <T>
		 * 
		 * @return a class instance matching {@code name}.
		 */
		@Nonnull
		private static <T> Class<T> findClass(String name) {
			try {
				return Casting.cast(ClassUtils.getClass(name));
			}
			catch (ClassNotFoundException e) {
				// ClassNotFoundException is rethrown wrapped in a RuntimeException.
				throw Throwables.propagate(e);
			}
		}

		/**
		 * Loads the Class instances, and returns them.
		 * 
		 * @param paramTypes
		 *            a list of class names representing parameter types.
		 * 
		 * @return an array of classes.
		 */
		@Nonnull
		private static Class<?>[] findParamClasses(Optional<Iterable<String>> paramTypes) {
			if (!paramTypes.isPresent()) {
				// No paramTypes entry means a lookup for a method without parameters.
				return new Class<?>[0];
			}

			List<String> typeNames = ImmutableList.copyOf(paramTypes.get());
			int n = typeNames.size();
			Class<?> pt[] = new Class<?>[n];

			for (int i = 0; i < n; i++) {
				pt[i] = findClass(typeNames.get(i));
			}

			return pt;
		}
	}

	/**
	 * Downcasts {@code params} values to number types matching {@code method} parameter types.
	 * 
	 * @param method
	 *            a method whose parameter types are queried.
	 * @param params
	 *            method parameter values.
	 * 
	 * @return an array of method parameter values where each number is converted to the proper downcasted type.
	 */
	@Nonnull
	@VisibleForTesting
	static Optional<Object[]> downcastNumberParams(Method method, Object[] params) {
		int n = params.length;
		
		// Absent tells the caller to keep the original array.
		if (n == 0) {
			return Optional.absent();
		}
		
		boolean changed = false;
		// Works on a clone, so the caller's array is never modified.
		Object[] fixed = params.clone();
		
		for (int i = 0; i < n; i++) {
			Object param = params[i];

			if (param instanceof Number) {
				// Primitive parameter types are wrapped, so an int parameter expects an Integer.
				Class<?> expected = Primitives.wrap(method.getParameterTypes()[i]);

				if (!param.getClass().equals(expected)) {
					Number num = (Number) param;

					// Only Long, Integer, Short and Byte are targets. Float, Double and other
					// parameter types keep their value unchanged.
					if (Long.class.equals(expected)) {
						fixed[i] = num.longValue();
					}
					else if (Integer.class.equals(expected)) {
						fixed[i] = num.intValue();
					}
					else if (Short.class.equals(expected)) {
						fixed[i] = num.shortValue();
					}
					else if (Byte.class.equals(expected)) {
						fixed[i] = num.byteValue();
					}
					else {
						// No downcast
						continue;
					}
					
					changed = true;
					
					// Only integer range is checked. A Long 3000000000 for an int gives
					// -1294967296 and fails, while a Double 2.7 gives 2 for both values and
					// passes.
					if (((Number) fixed[i]).longValue() != num.longValue()) {
						// lost too much
						throw new IllegalArgumentException("downcast out of range: " + num);
					}
				}
			}
		}
		
		// Absent when no value needed converting.
		return changed ? Optional.of(fixed) : Optional.<Object[]> absent();
	}

	/**
	 * Returns a qualified {@link Delegation Delegating} annotation matching the specific {@code id}.
	 * 
	 * @param id
	 *            an identifiant that uniquely identifies the events to observe:
	 * 
	 *            <ul>
	 *            <li>When {@link Event events} are fired with this qualifier, they are <em>only</em> observed by an
	 *            {@link Observes observer} with the same id.</li>
	 *            <li>When {@link Observes observers} are declared with this qualifier, they <em>only</em> observe
	 *            {@link Event events} fired with the same id.</li>
	 *            </ul>
	 * 
	 * @return a qualified {@link Delegation} annotation matching {@code id}
	 */
	@Nonnull
	public static Delegation delegationQualifier(final String id) {
		return new DelegationLiteral(id);
	}

	/**
	 * {@link Delegation} implementation.
	 */
	private static class DelegationLiteral extends AnnotationLiteral<Delegation> implements Delegation {

		private static final long serialVersionUID = -823526356L;

		/** the unique identifier of this qualifier */
		private final String value;

		/**
		 * Creates a {@link DelegationLiteral} instance with the specified {@code value} as id.
		 * 
		 * @param value
		 *            the value to set.
		 */
		public DelegationLiteral(String value) {
			this.value = value;
		}

		/**
		 * @see Delegation#value()
		 */
		@Override
		public String value() {
			return value;
		}

	}

	/**
	 * Attempts to {@link BeanManager#resolve(Set) resolve} the actual {@link Bean} for {@code req}'s target service,
	 * and {@link BeanManager#getReference(Bean, java.lang.reflect.Type, CreationalContext) provides a reference} for
	 * it, eventually {@link ServiceRequest#delegate(Object) posting the result}that request.
	 * 
	 * @param req
	 *            a request to provide with a reference to its target service.
	 * @param beanManager
	 *            the bean manager liable to resolve and instantiate beans.
	 * @param serviceQualifiers
	 *            the qualifiers to apply to the {@link Bean} resolution.
	 */
	public static void delegateToBeanManager(ServiceRequest req, BeanManager beanManager,
			Annotation... serviceQualifiers) {
		try {
			Class<?> service = req.getService();
			// Zero beans is turned into an explicit resolution failure for the request.
			Set<Bean<?>> beans = beanManager.getBeans(service, serviceQualifiers);
			
			if (beans.isEmpty()) {
				throw new UnsatisfiedResolutionException("Couldn't find Bean of type " + service + " with qualifier(s):"
						+ StringUtils.join(serviceQualifiers, ", "));
			}
			
			// Ambiguous resolution throws a runtime exception, which is caught below.
			Bean<?> bean = beanManager.resolve(beans);
			CreationalContext<?> ctx = beanManager.createCreationalContext(bean);
			
			try {
				// yes we want to catch a possible TryAgainSolication that occures from the delegate method to distinct an usedUpEJB error
				req.delegate(beanManager.getReference(bean, service, ctx));
			}
			finally {
				// The context is released only after delegate has returned. The reference must not
				// be used after this point.
				ctx.release();
			}
		}
		catch (TryAgainSolicitation | RuntimeException e) {
			// Every failure completes the request exceptionally, so the waiting caller sees it. No
			// retry is made here, not even for TryAgainSolicitation.
			req.setException(e);
		}
	}

	/**
	 * A simple utility class trivially forwarding service requests to a source {@link Requestor abstract requestor},
	 * creating local delegates to resolve actual service instances.
	 * 
	 * @param <R>
	 *            the local requestor type.
	 */
	public static class ServiceRequestForwarder<R extends Requestor> {

		/** the local requestor used as service delegate factory */
		private final R requestor;

		/**
		 * Creates a request forwarder that will use {@code requestor} as source service delegate requestor.
		 * 
		 * @param requestor
		 *            the requestor used to create delegates to forword incoming requests to.
		 */
		public ServiceRequestForwarder(R requestor) {
			this.requestor = Preconditions.checkNotNull(requestor);
		}

		/**
		 * Returns this object's internal requestor (used to create source service delegates).
		 * 
		 * @return a non-{@code null} delegate factory.
		 */
		@Nonnull
		protected R getRequestor() {
			return requestor;
		}

		/**
		 * Creates a local {@link ServiceDelegate delegates} for {@code req} to be forwarded and delegates it.
		 * 
		 * @param req
		 *            a request to forward to a locally created delegate.
		 * 
		 * @throws TryAgainSolicitation
		 *             if and only {@code req.}{@link ServiceRequest#delegate(Object) delegate} doesn't.
		 */
		public void forward(ServiceRequest req) throws TryAgainSolicitation {
			// The local delegate is itself a proxy, so invoking the method on it creates and waits
			// on a new request through requestor.
			req.delegate(createDelegate(req.getService()));
		}

		/**
		 * Creates a local delegate for the specified service callable.
		 * 
		 * @param service
		 *            a service who wil receive the request to delegate.
		 * 
		 * @return a non-{@code null} delegate that will receive the request.
		 */
		@Nonnull
		protected ServiceDelegate createDelegate(Class<?> service) {
			// The cast holds because proxies built by AbstractRequestor implement ServiceDelegate.
			return Casting.<ServiceDelegate> cast(requestor.delegate(service));
		}
	}

	/**
	 * A trivial declaration of a service request description provider.
	 * 
	 * See {@link ServiceRequestDescription}.
	 */
	public static interface ServiceRequestDescriptionProvider {

		/**
		 * Returns a serializable description of the implementor.
		 * 
		 * @return a non-{@code null} description of the implementor.
		 */
		@Nonnull
		ServiceRequestDescription getServiceRequestDescription();
	}

}
