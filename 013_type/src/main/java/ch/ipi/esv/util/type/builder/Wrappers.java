package ch.ipi.esv.util.type.builder;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.collection.IPICaches;

import com.google.common.base.Function;
import com.google.common.cache.LoadingCache;
import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Tools to work with wrap and unwrap operations. Wrapping is used by
 * decorators. For this case the unwrap methods are provided. For a basic
 * implementation of a wrapper the class {@link ProxyWrapper} can be subclassed. For validation
 * it also makes sense to use a {@link Wrapped} marker interface that indicates
 * an object that can locate the wrapped instance. This can be used to detect
 * and prevent over-wrapping.
 * 
 */
public class Wrappers {

  /**
   * Computed once per concrete class: all its interfaces plus Wrapped, so every proxy can be
   * unwrapped.
   */
  private static final LoadingCache<Class<?>, Class<?>[]> IMPLEMENTED_IFACES = //
  IPICaches.computer(true, new Function<Class<?>, Class<?>[]>() {

    @Override
    public Class<?>[] apply(final Class<?> type) {
      assert type != null;
      final List<Class<?>> interfaces = ClassUtils.getAllInterfaces(type);
      if (!interfaces.contains(Wrapped.class)) {
        interfaces.add(Wrapped.class);
      }
      return interfaces.toArray(new Class<?>[interfaces.size()]);
    }

  });

  private Wrappers() {}

  /**
   * Unwrap the given instance until the value left is not a {@link Wrapped}
   * instance.
   *
   * @param instance
   * @return unwrapped value, never {@code null}
   */
  @Nonnull
  public static <T> T unwrap(final T instance) {
    T result = instance;
    // Stops at the first non-Wrapped value; an unwrap() that returns the same wrapper never ends.
    while (result instanceof Wrapped) {
      result = unwrapOnce(result);
    }
    return result;
  }

  /**
   * Unwrap the given instance once. This will (safely) cast a wrapped element
   * to {@link T}. If the element was unwrapped, then the result will be of
   * type, otherwise the caller gets the value unchanged back. Note that this is
   * no neutral unwrap, {@link T} will always be a concrete type and not a
   * generics wildcard.
   *
   * @param instance
   * @return unwrapped value, never {@code null}
   */
  @Nonnull
  public static <T> T unwrapOnce(final T instance) {
    if (instance instanceof Wrapped) { return Casting.cast(((Wrapped) instance).unwrap()); }
    return instance;
  }

  @SuppressWarnings("unchecked")
  @Nonnull
  public static <T> T proxy(final Class<T> iface,
      final T instance,
      final ProxyWrapper handler) {
    // The proxy implements every interface of the instance's class, not just iface. If iface's
    // loader cannot see them all, for example the null loader of a platform interface that cannot
    // see Wrapped, the loader of Wrapped is tried; should that fail too, the first error is thrown
    // with the second suppressed.
    final ClassLoader loader = iface.getClassLoader();
    final Class<?>[] ifaces = IMPLEMENTED_IFACES.getUnchecked(instance.getClass());
    try {
      return iface.cast(Proxy.newProxyInstance(loader, ifaces, handler));
    } catch (final IllegalArgumentException e) {
      try {
        return iface.cast(Proxy.newProxyInstance(Wrapped.class.getClassLoader(), ifaces, handler));
      } catch (IllegalArgumentException failAgain) {
        e.addSuppressed(failAgain);
        throw e;
      }
    }

  }

  /**
   * Hide the implementation by generating a pass-through proxy object. The
   * underlying object has to implement {@code iface}.
   */
  @Nonnull
  public static <T> T hideImplementation(final Class<T> iface, final T implementation) {
    return proxy(iface, implementation, passthrough(implementation));
  }

  /**
   * Simple wrapper of any implementation that gives a pass-through around the
   * given implementation. The only imperfection is on {@link Wrapped#unwrap()}
   * which returns the original implementation an not a wrapper of it.
   */
  @Nonnull
  private static ProxyWrapper passthrough(final Object delegate) {
    // Forwards every call except unwrap, which returns the implementation itself.
    return new ProxyWrapper(delegate) {

      @Override
      protected Object handleInvocationExceptUnwrap(final Object proxy,
          final Method method,
          final Object[] args) throws Throwable {
        return delegate(method, args);
      }

    };

  }

  /**
   * Type to be detected when unwrapping.
   * 
   */
  public static interface Wrapped {

    /**
     * Cast to or retrieve a value of the wrapped type. The result can be a
     * wrapped instance as well.
     *
     * @return value, never {@code null}
     */
    @Nonnull
    Object unwrap();

  }

  /**
   * Invocation handler around a wrapped instance. Calls to
   * {@link Wrapped#unwrap()} return the delegate and are handled seperately
   * from any other methods.
   */
  public static abstract class ProxyWrapper extends AbstractInvocationHandler {

    /**
     * Compared with equals, so only this exact interface method counts as unwrap.
     */
    private static final Method UNWRAP = MethodUtils.getAccessibleMethod(Wrapped.class, "unwrap");

    private final Object delegate;

    protected ProxyWrapper(final Object delegate) {
      this.delegate = delegate;
    }

    @Nonnull
    protected Object getDelegate() {
      return delegate;
    }

    /**
     * Calls this method to the delegated type.
     *
     * @param method
     * @param args
     * @return any value the delegate returns
     * @throws Throwable
     */
    protected Object delegate(final Method method, final Object[] args) throws Throwable {
      try {
        return method.invoke(delegate, args);
      } catch (final InvocationTargetException e) {
        // Rethrows the delegate's own exception so callers see it as if calling the delegate
        // directly.
        throw e.getCause();
      }
    }

    /**
     * Final so no subclass can bypass unwrap; equals, hashCode and toString are answered by
     * AbstractInvocationHandler and never reach here.
     */
    @Override
    protected final Object handleInvocation(final Object proxy, final Method method,
        final Object[] args) throws Throwable {
      if (UNWRAP.equals(method)) return delegate;
      return handleInvocationExceptUnwrap(proxy, method, args);
    }

    protected abstract Object handleInvocationExceptUnwrap(Object proxy, Method method,
        Object[] args) throws Throwable;

  }

}
