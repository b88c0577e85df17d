/*
 * Two reflective tools built on dynamic proxies. For memoization, a proxy routes every call to a
 * MemoInterceptor, which either calls the delegate or, for methods marked through
 * MemoizationControl, stores the first result and returns it from then on. The interceptor is also
 * the control object, and it is found again through the proxy's invocation handler. For method
 * capture, emitter returns a proxy whose calls record the method and arguments in a thread-local.
 * capture, applied to such a call, hands back that record and clears it, so each emitted call must
 * be captured on the same thread before the next one.
 */
package ch.ipi.esv.util.type.invoke;

import ch.ipi.esv.util.type.NullValues;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodInvocations {

  private MethodInvocations () {}

  /**
   * Convenience overload for a single interface.
   */
  public static @Nonnull <T> T wrapWithMethodMemoization (final Class<?> iface, final T instance, final Method... memoizingMethods) {
    return wrapWithMethodMemoization (new Class<?> [] { iface }, instance, memoizingMethods);
  }

  /**
   * The proxy implements only the given interfaces and is defined in the instance's class loader,
   * so those interfaces must be visible there. Each method in memoizingMethods is marked, so it
   * stores the result of its first call through the proxy.
   */
  @SuppressWarnings ("unchecked")
  public static @Nonnull <T> T wrapWithMethodMemoization (final Class<?> [] interfaces, final T instance, final Method... memoizingMethods) {
    final ClassLoader cl = instance.getClass ().getClassLoader ();
    final MemoInterceptor<T> interceptor = new MemoInterceptor<T> (instance);
    final T wrapped = (T) Proxy.newProxyInstance (cl, interfaces, interceptor);

    for (final Method method : memoizingMethods)
      interceptor.memoizeNext (method);

    return wrapped;
  }

  /**
   * Works only for proxies made by wrapWithMethodMemoization. A non-proxy makes
   * Proxy.getInvocationHandler throw IllegalArgumentException, and a proxy with another handler
   * gets one thrown here.
   */
  @SuppressWarnings ("unchecked")
  public static @Nonnull <T> MemoizationControl<T> getMemoControlForSingleWrapped (final T wrapper) {
    final InvocationHandler handler = Proxy.getInvocationHandler (wrapper);
    if (handler instanceof MemoizationControl) return (MemoizationControl<T>) handler;
    throw new IllegalArgumentException ();
  }

  /**
   * Combines the controls of those elements that are memoizing proxies, in iteration order; other
   * elements are skipped silently. The set of controls is fixed at this point, and each call is
   * forwarded to all of them.
   */
  public static @Nonnull <T> MemoizationControl<List<T>> getMemoControlForManyWrapped (final Iterable<T> maybeWrappers) {
    final Function<Object, MemoizationControl<T>> interceptorOrNull = new Function<Object, MemoizationControl<T>> () {

      @Override @SuppressWarnings ("unchecked")
      public MemoizationControl<T> apply (final Object maybeProxyInstance) {
        assert maybeProxyInstance != null;
        try {
          final InvocationHandler handler = Proxy.getInvocationHandler (maybeProxyInstance);
          return handler instanceof MemoizationControl ? (MemoizationControl<T>) handler : null;
        } catch (final IllegalArgumentException e) {
          return null;
        }
      }
    };
    final List<MemoizationControl<T>> controls = ImmutableList.copyOf (Iterables.filter (Iterables.transform (maybeWrappers, interceptorOrNull), Predicates.notNull ()));
    return new MemoizationControl<List<T>> () {

      // A live view that reads each delegate from its control on access.
      @Override public List<T> getOrigin () {
        return extractDelegates (controls);
      }

      @Override public Map<Method, Object> getMemoizedValues () {
        // There is no merged view of the per-proxy memo tables.
        throw new UnsupportedOperationException ();
      }

      @Override public void memoizeNext (final Method methodToMemoize) {
        for (final MemoizationControl<T> control : controls)
          control.memoizeNext (methodToMemoize);
      }

      // Returns the results as a List in control order, cast to V, so V must accept a List. If one
      // control throws, the controls before it have already memoized their results.
      @Override public <V> V memoizeNow (final Method methodToMemoize, final Object... arguments) throws InvocationTargetException {
        final List<Object> results = Lists.newArrayListWithCapacity (controls.size ());
        for (final MemoizationControl<T> control : controls)
            results.add (control.memoizeNow (methodToMemoize, arguments));
        // we want a runtime ClassCastException, not a warnung otherwise
        @SuppressWarnings ("unchecked")
        final V casted = (V) results;
        return casted;
      }

      @Override public void forget (final Method memoizedMethod) {
        for (final MemoizationControl<T> control : controls)
          control.forget (memoizedMethod);
      }

      @Override public void forgetAll () {
        for (final MemoizationControl<T> control : controls)
          control.forgetAll ();
      }
    };
  }

  /**
   * Lazy view that reads each control's origin at access time.
   */
  private static <T> List<T> extractDelegates (final List<MemoizationControl<T>> controls) {
    final Function<MemoizationControl<T>, T> extract = new Function<MemoizationControl<T>, T> () {

      @Override public T apply (final MemoizationControl<T> ctrl) {
        assert ctrl != null;
        return ctrl.getOrigin ();
      }
    };
    return Lists.transform (controls, extract);
  }

  /**
   * The invocation handler behind each memoizing proxy, and also its control. memos maps a method
   * either to the MEMOIZE_ON_NEXT_CALL marker or to its stored result, and a method without an
   * entry is passed straight through. Entries are keyed by Method only, so arguments are ignored:
   * once get(1) has been memoized, get(2) returns the same stored value.
   */
  private static class MemoInterceptor<T> implements MemoizationControl<T>, InvocationHandler {

    /**
     * Proxies pass this Object method for equals calls, which is how invokeDelegate recognises
     * them.
     */
    private static final Method EQUALS = MethodUtils.getAccessibleMethod (Object.class, "equals", Object.class);
    /**
     * Identity marker meaning "compute on the next call"; it is compared with ==, so no real
     * result can be mistaken for it.
     */
    private static final Object MEMOIZE_ON_NEXT_CALL = new Object ();
    private final Map<Method, Object> memos = Maps.newHashMap ();
    private final T delegate;

    private MemoInterceptor (final T delegate) {
      Validate.notNull (delegate);
      this.delegate = delegate;
    }

    @Override public T getOrigin () {
      return this.delegate;
    }

    /**
     * Returns a copy, so callers cannot change the memo table; methods that are marked but not yet
     * called appear with the marker object as their value.
     */
    @Override public Map<Method, Object> getMemoizedValues () {
      return Maps.newHashMap (this.memos);
    }

    @Override
    public Object invoke (final Object proxy, final Method method, final Object[] args) throws Throwable {

      // check if previous call should be memoized and do so now
      synchronized (this) {
        // Every call passes through this lock, and a first memoized call computes while holding
        // it, so other calls through this proxy wait until it finishes.
        Object value = this.memos.get (method);
        if (MEMOIZE_ON_NEXT_CALL == value) {
          try {
            value = invokeDelegate (proxy, method, args);
            this.memos.put (method, value);
          } catch (final InvocationTargetException e) {
            throw e.getCause ();
          }
        }
        // Tests with containsKey rather than for null, so a stored null result is still served
        // from the memo.
        if (this.memos.containsKey (method))
          return value;
      }

      // not memoized (anymore)
      try {
        // Unmemoized calls run outside the lock, so they do not serialise one another.
        return invokeDelegate (proxy, method, args);
      } catch (final InvocationTargetException e) {
        throw e.getCause ();
      }
    }

    /**
     * When equals receives another proxy of the same proxy class, the two delegates are compared,
     * so wrappers of equal objects are equal. Any other equals argument, and every other method,
     * goes to the delegate unchanged.
     */
    private Object invokeDelegate (final Object proxy, final Method method, final Object[] args) throws IllegalAccessException, InvocationTargetException {
      // special treatment for methods we do not want to pass to the delegate
      if (EQUALS.equals (method)) {
        // special treatment for equality check: compare the delegates of two proxies
        final boolean otherIsProxyToo = args[0] != null && args[0].getClass ().equals (proxy.getClass ());
        if (otherIsProxyToo) {
          final Object otherDelegate = getMemoControlForSingleWrapped (args[0]).getOrigin ();
          return this.delegate.equals (otherDelegate);
        }
      }

      // by default, `method` is invoked on the delegate
      return method.invoke (this.delegate, args);
    }

    @Override public synchronized void memoizeNext (final Method methodToMemoize) {
      this.memos.put (methodToMemoize, MEMOIZE_ON_NEXT_CALL);
    }

    /**
     * Marks the method and calls it at once through invoke with no proxy; since the marker was
     * just set, the result is stored and returned. The lock is reentrant, so the synchronized
     * block inside invoke does not block. Any exception, including one from the delegate, arrives
     * wrapped in InvocationTargetException.
     */
    @Override public synchronized <V> V memoizeNow (final Method methodToMemoize, final Object... args) throws InvocationTargetException {
      memoizeNext (methodToMemoize);
      try {
        // we want a runtime ClassCastException, not a warnung otherwise
        @SuppressWarnings ("unchecked")
        final V casted = (V) invoke (null, methodToMemoize, args);
        return casted;
      } catch (final Throwable e) {
        throw new InvocationTargetException (e);
      }
    }

    @Override public synchronized void forget (final Method memoizedMethod) {
      this.memos.remove (memoizedMethod);
    }

    @Override public synchronized void forgetAll () {
      this.memos.clear ();
    }
  }





  private static final Logger LOG = LoggerFactory.getLogger (MethodInvocations.class);

  /**
   * Per-thread record of the last emitted method and its arguments, set by the emitter and cleared
   * by capture; the arguments are stored as null for methods without parameters.
   */
  private static final ThreadLocal<Tuple2<Method, Object []>> LAST_EMITTED = new ThreadLocal<Tuple2<Method, Object []>> ();
  /**
   * Guava's AbstractInvocationHandler answers equals, hashCode and toString itself, so only other
   * methods get recorded.
   */
  private static final InvocationHandler METHOD_EMITTER = new AbstractInvocationHandler () {

    @Override
    @SuppressWarnings ("null")
    protected Object handleInvocation (final Object proxy, final Method method, final Object[] args)
        throws Throwable {
      final Tuple2<Method, Object[]> uncaptured = LAST_EMITTED.get ();
      // A record that is still pending means an earlier emit was never captured, which is treated
      // as a usage error.
      if (uncaptured != null) {
        final String msg = "each emitted method must be captured.\nshould emit: " + method + "\nuncaptured: " + uncaptured;
        LOG.debug (msg);
        throw new AssertionError (msg);
      }

      LAST_EMITTED.set (Tuples.pair (method, args.length == 0 ? null : args));

      LOG.trace ("emit: {}", method);
      // The returned value only lets the call expression complete; capture does not use it.
      final Class<?> returnType = method.getReturnType ();
      return NullValues.nullValue (returnType);
    }

  };

  /**
   * Reflection.newProxy accepts only interfaces.
   */
  public static @Nonnull <T> T emitter (final Class<T> iface) {
    LOG.trace ("emitter for {}", iface);
    return Reflection.newProxy (iface, METHOD_EMITTER);
  }

  /**
   * The argument is ignored; it exists so that capture(emitter.m(x)) evaluates the emitting call
   * first. E.g. capture(emitter(List.class).get(3)) returns the List.get Method paired with the
   * array [3]. Reading and removing the record lets the next emit proceed.
   */
  public static @Nonnull Tuple2<Method, Object []> capture (@SuppressWarnings ("unused") final @Nullable Object dummyCall) {
    final Tuple2<Method, Object[]> methodAndArgs = LAST_EMITTED.get ();
    LOG.trace ("capture: {}", methodAndArgs);
    if (methodAndArgs == null)
      throw new AssertionError ("no method was emited");

    LAST_EMITTED.remove ();
    return methodAndArgs;
  }

}
