package ch.ipi.esv.util.type.builder;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Tools to use and work with {@link Builder} instances.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Builders {

  // One raw function serves every element type; callers assign it to a typed Function unchecked,
  // which holds because it only calls build().
  private static final Function BUILD = new Function<Builder<?>, Object>() {

    @Override
    public Object apply(final Builder<?> builder) {
      assert builder != null;
      return builder.build();
    }

  };

  private Builders() {}

  /**
   * Apply all of the given drivers to the same builder. This works only if the
   * given drivers do not return different builders.
   *
   * @param builder
   * @param drivers
   * @return builder, never {@code null}
   */
  @Nonnull
  public static <B extends Builder<?>, D extends BuilderDriver<? super B>> B drive(
      final B builder,
      final Iterable<? extends D> drivers) {
    // Every driver gets the same builder, so when a later driver returns another builder the
    // earlier drivers have already changed it. No drivers returns the builder untouched.
    for (final D driver : drivers) {
      final Builder<?> augmented = driver.driveBuilder(builder);
      if (augmented != builder) { throw new IllegalStateException(
          "builder changed while driving, drive chain method required"); }
    }
    return builder;
  }

  /**
   * Apply all of the drivers to the builder. Each driver gets the builder
   * returned by the driver before it. At last the final driver's result is
   * returned.
   *
   * @param builder
   * @param drivers
   * @return builder, never {@code null}
   */
  @Nonnull
  public static <B extends Builder<?>, D extends BuilderDriver<B>> B driveChain(
      final B builder,
      final Iterable<? extends D> drivers) {
    // With no drivers the given builder comes back unchanged; otherwise the result is whatever the
    // last driver returned.
    B augmented = builder;
    for (final D driver : drivers) {
      augmented = driver.driveBuilder(augmented);
    }
    return augmented;
  }

  /**
   * Creates a view of the results of the list of builds. The iterator will call
   * {@link Builder#build()} when it needs a value.
   *
   * @param builders
   * @return lazy iterable of built values, never {@code null}
   */
  public static <T> Iterable<T> buildAll(final Iterable<? extends Builder<? extends T>> builders) {
    // The view is lazy: every iteration calls build() again on every builder, so iterating twice
    // builds twice.
    final Function<Builder<? extends T>, T> buildApplicator = BUILD;
    return Iterables.transform(builders, buildApplicator);
  }

  /**
   * Creates a immutable list that contains the results of all build calls to
   * the builders. The list will not be lazy. This is a shortcut to
   * {@link #buildAll(Iterable)} and {@link ImmutableList#copyOf(Iterable)}.
   *
   * @param builders
   * @return immutable list with built values, never {@code null}
   */
  public static <T> List<T> buildAllToList(final Iterable<? extends Builder<? extends T>> builders) {
    // Copying runs each build once; a null result makes ImmutableList throw NullPointerException.
    return ImmutableList.copyOf(buildAll(builders));
  }

  /**
   * Creates a immutable set that contains the results of all build calls to the
   * builders. The set will not be lazy. This is a shortcut to
   * {@link #buildAll(Iterable)} and {@link ImmutableSet#copyOf(Iterable)}.
   *
   * @param builders
   * @return immutable set with built values, never {@code null}
   */
  public static <T> Set<T> buildAllToSet(final Iterable<? extends Builder<? extends T>> builders) {
    // Results equal to an earlier one are dropped, keeping first-seen order; a null result throws
    // NullPointerException.
    return ImmutableSet.copyOf(buildAll(builders));
  }

  /**
   * Wrap the given instance in a new builder. The returned builder will always
   * return the given instance by calling {@link Builder#build()}. This can be
   * useful when built objects can be recombined in other builders. The builder
   * is an indirection to the given instance and will return the same instance
   * with each call.
   *
   * @param builder
   * @param instance
   * @return builder, never {@code null}
   */
  public static <B extends Builder<T>, T> B wrap(final Class<B> builder, final T instance) {
    // The proxy answers only build, hashCode, equals and toString; any other method of the builder
    // interface throws UnsupportedOperationException.
    Validate.notNull(instance, "can not wrap null");
    return ProxyBuilder.create(builder, Suppliers.ofInstance(instance));
  }

  public static <B extends Builder<T>, T> Iterable<B> wrapAll(final Class<B> builder,
      final Iterable<T> instances) {
    // Lazy like buildAll: each iteration creates new proxies, and since proxies compare by
    // identity, two passes yield unequal builders.
    return Iterables.transform(instances, new Function<T, B>() {
      @Override
      public B apply(final T instance) {
        assert instances != null;
        return wrap(builder, instance);
      }
    });
  }

  /**
   * Wrap the given instance in a new builder. The returned builder will always
   * return the instance this method produced by calling {@link Builder#build()}
   * . This can be useful when build objects can be recombined in other builders
   * and further wrapping is required. The builder is an indirection to an
   * internal, that will hold a single value (and produces the same instance
   * with each call).
   *
   * This behaves like a cached (1 entry) pseudo-map, with the added benefit
   * that each cached key is itself a {@link Builder}.
   *
   * @param delegate
   * @return builder, never {@code null}
   */
  public static <B extends Builder<T>, T> Builder<T> memoize(final B delegate) {
    // The delegate is built on the first build() only and the result is reused afterwards;
    // toString also triggers that first build.
    return SupplierBuilder.create(Suppliers.memoize(Builders.<B, T> supplier(delegate)));
  }

  /**
   * Creates a builder that behaves like {@link #memoize(Builder)} but also adds
   * the proxy methods of the delegate interface.
   *
   * @param builder
   * @param delegate
   * @return builder, never {@code null}
   */
  public static <B extends Builder<T>, T> B memoize(final Class<B> builder, final B delegate) {
    // Mutators called through the proxy still reach the delegate, but after the first build()
    // their changes no longer show in the result.
    Validate.isTrue(builder.isInstance(delegate), "delegate must be an instance of the given type");
    final Supplier<T> source = Suppliers.memoize(supplier(delegate));
    return DelegatingProxyBuilder.create(builder, delegate, source);
  }

  public static <B extends Builder<T>, T> List<B> memoizeAll(final Class<B> builder,
      final Iterable<B> builders) {
    // Copied eagerly so each delegate gets exactly one proxy and the memoized values stay shared.
    return ImmutableList.copyOf(Iterables.<B, B> transform(builders, new Function<B, B>() {
      @Override
      public B apply(final B delegate) {
        assert delegate != null;
        return memoize(builder, delegate);
      }
    }));
  }

  private static <B extends Builder<T>, T> Supplier<T> supplier(final B builder) {
    // Fails with NullPointerException when the supplier is made, not when it is first read.
    Validate.notNull(builder);
    return new Supplier<T>() {

      @Override
      public T get() {
        return builder.build();
      }

    };
  }

  /**
   * Builder that provides a constant value. This builder does not do anything
   * on build and always supplies the same instance to the caller.
   * 
   */
  private static class SupplierBuilder<T> implements Builder<T> {

    @Nonnull
    private final Supplier<T> source;

    protected SupplierBuilder(final Supplier<T> source) {
      this.source = source;
    }

    private static <T> Builder<T> create(final Supplier<T> source) {
      return new SupplierBuilder(source);
    }

    @Override
    public T build() {
      return source.get();
    }

    @Override
    public String toString() {
      // Reading the value calls the supplier, so printing a memoizing builder performs its build.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("value", source.get()).toString();
    }

  }

  private static class ProxyBuilder<T> extends SupplierBuilder<T> implements InvocationHandler {

    private ProxyBuilder(final Supplier<T> source) {
      super(source);
    }

    private static <B extends Builder<T>, T> B create(final Class<B> builder,
        final Supplier<T> source) {
      return instantiateProxy(builder, new ProxyBuilder<T>(source));
    }

    protected Object handleGenericMethod(final Method method, final Object[] args) {
      final String msg = String.format("method %s not supported on wrapped builders",
          method.getName());
      throw new UnsupportedOperationException(msg);
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args)
        throws Throwable {
      // Dispatch goes by name only, so any interface method called build, with or without
      // arguments, returns the built value.
      if (method.getName().equals("build")) {
        return build();
      } else if (method.getName().equals("hashCode")) {
        // Identity hash pairs with the identity equals below.
        return System.identityHashCode(proxy);
      } else if (method.getName().equals("equals")) {
        return proxy == args[0];
      } else if (method.getName().equals("toString")) {
        return toString();
      } else {
        return handleGenericMethod(method, args);
      }
    }

  }

  private static class DelegatingProxyBuilder<B, T> extends ProxyBuilder<T> {

    private final B delegate;

    public DelegatingProxyBuilder(final B delegate, final Supplier<T> source) {
      super(source);
      Validate.notNull(delegate);
      this.delegate = delegate;
    }

    private static <B extends Builder<T>, T> B create(final Class<B> builder, final B delegate,
        final Supplier<T> source) {
      return instantiateProxy(builder, new DelegatingProxyBuilder<B, T>(delegate, source));
    }

    @Override
    protected Object handleGenericMethod(final Method method, final Object[] args) {
      try {
        // Returns whatever the delegate returns, so a mutator that returns this yields the
        // delegate, not the proxy. Exceptions from the delegate arrive as
        // InvocationTargetException inside RuntimeException.
        return method.invoke(delegate, args);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    }

  }

  private static <B extends Builder<T>, T> B instantiateProxy(final Class<B> builder,
      final ProxyBuilder<T> wrapper) {
    Exception cause = null;
    try {
      // Only the reflective failures caught below are wrapped; an IllegalArgumentException from
      // getProxyClass, for example when the type is not an interface, passes through unchanged.
      final Class<B> proxyClass = getProxyClass(builder);
      final Constructor<B> constructor = proxyClass.getConstructor(InvocationHandler.class);
      try {
        return constructor.newInstance(wrapper);
      } catch (IllegalArgumentException e) {
        cause = e;
      } catch (InstantiationException e) {
        cause = e;
      } catch (IllegalAccessException e) {
        cause = e;
      } catch (InvocationTargetException e) {
        cause = e;
      }
    } catch (SecurityException e) {
      cause = e;
    } catch (NoSuchMethodException e) {
      cause = e;
    }
    throw new RuntimeException("could not create instantiate proxy builder", cause);
  }

  private static <B> Class<B> getProxyClass(final Class<B> type) {
    // Uses the interface's own class loader, so the proxy class is defined where the interface is
    // visible.
    return (Class<B>) Proxy.getProxyClass(type.getClassLoader(), type);
  }

}
