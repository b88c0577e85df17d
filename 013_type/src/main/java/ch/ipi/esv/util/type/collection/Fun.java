package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.annotation.Annotations;
import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.builder.Builder;
import ch.ipi.esv.util.type.concurrent.IPIFutures;
import ch.ipi.esv.util.type.invoke.Handles;
import ch.ipi.esv.util.type.invoke.MethodInvocations;
import ch.ipi.esv.util.type.invoke.MethodSpecs;
import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Primitives;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Function utilities.
 *
 */
public class Fun {

    /**
     * Shared function instances.
     *
     */
    public static final class Singletons {

        /**
         * Singletons is a nested class, initialized on first use after Fun itself. Its entries may
         * therefore rely on APPLY and the other handles being set.
         */
        public static final Function<?, String> TO_STRING = Fun.extractor(Object.class, String.class, "toString").build();
        /**
         * The default locale is read once, when the class is initialized. Later changes to it do
         * not affect TO_UPPERCASE or TO_LOWERCASE.
         */
        public static final Function<CharSequence, String> TO_UPPERCASE = Fun.<CharSequence, String>extractor(CharSequence.class, String.class, "toString")
                .step(String.class, "toUpperCase", Locale.getDefault())
                .build();
        public static final Function<CharSequence, String> TO_LOWERCASE = Fun.<CharSequence, String>extractor(CharSequence.class, String.class, "toString")
                .step(String.class, "toLowerCase", Locale.getDefault())
                .build();

        /**
         * on(Optional.class) looks the method up on Optional itself, passing the function argument
         * as its parameter, because fromNullable is static.
         */
        private static final Function OPTIONAL = Fun.extractor(Object.class, Optional.class, "fromNullable").on(Optional.class).build();
        /**
         * A null Optional yields null instead of failing inside orNull.
         */
        private static final Function GET_OR_NULL = Fun.nullsafe(Fun.extractor(Optional.class, Object.class, "orNull").on(Optional.class).build());
        private static final Function GET_UNCHECKED = Fun.extractor(Future.class, Object.class, "getUnchecked").on(Futures.class).build();
        private static final Function GET_CLASS = Fun.extractor(Object.class, Class.class, "getClass").build();
        private static final Function ENTRY_KEY = Fun.capture(MethodInvocations.emitter(Map.Entry.class).getKey());
        private static final Function ENTRY_VALUE = Fun.capture(MethodInvocations.emitter(Map.Entry.class).getValue());
        /**
         * Deep copy through Java serialization, so the whole object graph must be serializable.
         */
        private static final Function DEEP_CLONE = Fun.extractor(Serializable.class, Serializable.class, "clone").on(SerializationUtils.class).build();
        private static final Function NON_NULL_IDENTITY = new Function<Object, Object>() {
            @Override public Object apply(Object obj) { Validate.notNull(obj); return obj; }
        };


        private Singletons() {
        }

    }


    private static final boolean DISABLE_HANDLE_COMPOSE = Tunables.getBoolean(Fun.class, "disable_handle_compose", false);
    /**
     * Field initializers run in textual order, so APPLY is still null here. IDENTITY must
     * therefore be built without going through handleFor or compose.
     */
    private static final Function<Object, Object> IDENTITY = identity(Object.class);
    private static final Method APPLY;
    private static final Method MAP_GET;
    private static final Method ITERABLES_GET;


    static {
        APPLY = MethodUtils.getAccessibleMethod(Function.class, "apply", Object.class);
        MAP_GET = MethodUtils.getAccessibleMethod(Map.class, "get", Object.class);
        ITERABLES_GET = MethodUtils.getAccessibleMethod(Iterables.class, "get", Iterable.class, int.class);
    }


    private Fun() {
    }


    /**
     * Creates a function for the given method spec and optional binding arguments.
     *
     * @param <V> return type
     * @param <T> argument type
     * @param methodSpec
     * @param bindArguments optional binding arguments
     * @return
     * @see MethodSpecs#findMethodOrConstructor
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T, V> Function<T, V> fn(String methodSpec, @Nullable Object... bindArguments) {
        // Anything that is neither a Method nor a Constructor ends in AssertionError.
        final Member m = MethodSpecs.findMethodOrConstructor(methodSpec, null);
        if (m instanceof Method) {
            return functionFor((Method) m, bindArguments);
        } else if (m instanceof Constructor) {
            return functionFor((Constructor) Casting.cast(m), bindArguments);
        }
        throw new AssertionError();
    }

    /**
     * Creates a function for the given constructor, optionally binding any given arguments.
     *
     * @param <V> return type
     * @param <T> inherant type
     * @param impl
     * @param bindArguments
     * @return
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T, V> Function<T, V> functionFor(Constructor<V> impl, @Nullable Object... bindArguments) {
        return functionFor(Handles.handleForConstructor(MethodHandles.publicLookup(), impl, bindArguments));
    }

    /**
     * Creates a function for an acessor (get-like) or utility method, optionally binding any given arguments.
     *
     * @param <V> return type
     * @param <T> inherant type
     * @param impl
     * @param bindArguments
     * @return
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T, V> Function<T, V> functionFor(Method impl, @Nullable Object... bindArguments) {
        return functionFor(Handles.handleForAccessorOrUtilityMethod(MethodHandles.publicLookup(), impl, bindArguments));
    }

    /**
     * Creates a function for the given method handle.
     * If the method handle returns {@code void}, the given argument is returned via {@code Function.apply()}.
     *
     * @param <V> return type
     * @param <T> argument type
     * @param impl instance-bound handle
     * @return
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T, V> Function<T, V> functionFor(MethodHandle impl) {
        // A handle returning void is folded so it runs on the argument and then returns that same
        // argument. This needs at least one parameter; parameterType(0) fails on a handle that
        // takes none.
        final MethodType type = impl.type();
        final boolean returnsVoid = void.class.equals(type.returnType());
        final MethodHandle f = returnsVoid
                ? MethodHandles.foldArguments(MethodHandles.identity(type.parameterType(0)), impl)
                : impl;
        return MethodHandleProxies.asInterfaceInstance(Function.class, f);
    }

    /**
     * Important: function must NOT raise any checked exception.
     *
     * @param f for the handle
     * @return
     */
    @Nonnull
    public static MethodHandle handleFor(Function<?, ?> f) {
        // Proxies made by functionFor are unwrapped to their handle, so composing them adds no
        // extra proxy layer per step.
        if (MethodHandleProxies.isWrapperInstance(f)) {
            return MethodHandleProxies.wrapperInstanceTarget(f);
        } else {
            try {
                // Any other Function is reached through the erased apply(Object) and bound to f.
                // Checked exceptions are not declared on this path.
                return MethodHandles.publicLookup().unreflect(APPLY).bindTo(f);
            } catch (IllegalAccessException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Composes {@code g} after {@code f}.
     *
     * @param <A>
     * @param <B>
     * @param <C>
     * @param g
     * @param f
     * @return
     */
    @Nonnull
    public static <A, B, C> Function<A, C> compose(Function<B, C> g, Function<A, ? extends B> f) {
        // The tunable switches composition back to Guava's plain nesting, bypassing method handles
        // entirely.
        if (DISABLE_HANDLE_COMPOSE) {
            return Functions.compose(g, f);
        }
        return functionFor(Handles.compose(handleFor(g), handleFor(f)));
    }

    @Nonnull
    public static <T> Function<T, T> deepClone() {
        return Singletons.DEEP_CLONE;
    }

    /**
     * Creates a function that converts any object to string representation.
     *
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T> Function<T, String> str() {
        return (Function<T, String>) Singletons.TO_STRING;
    }

    /**
     * Creates a function that returns the single argument it is provided. Always returns the same shared
     * function instance.
     *
     * @param <T> argument and return type
     * @return
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T> Function<T, T> identity() {
        return (Function<T, T>) (Function<?, ?>) IDENTITY;
    }

    /**
     * Creates an identity function.
     *
     * @param <T>
     * @param type
     * @return
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T> Function<T, T> identity(Class<T> type) {
        return functionFor(MethodHandles.identity(type));
    }

    /**
     * Creates a function that ignores its (object) source argument and returns the fixed target value.
     *
     * @param <T> target type
     * @param value
     * @return
     */
    public static <T> Function<Object, T> constant(@Nullable T value) {
        // Without an explicit type, the runtime class of value is used, and Object for null.
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) (value == null ? Object.class : value.getClass());
        return constant(cls, value);
    }

    /**
     * Creates a function that ignores its (object) source argument and returns the fixed target value.
     *
     * @param <T> target type
     * @param type
     * @param value
     * @return
     */
    @Nonnull
    public static <T> Function<Object, T> constant(Class<T> type, @Nullable T value) {
        return functionFor(Handles.constantFunctionHandle(Object.class, type, value));
    }

    /**
     * Creates a function that returns the value at a given position (index). See {@code ITERABLES_GET}.
     *
     * @param <T> element type
     * @param position
     * @return
     */
    @Nonnull
    public static <T> Function<Iterable<T>, T> pos(int position) {
        // The position is bound now. Applying the function to an Iterable with fewer elements
        // throws IndexOutOfBoundsException.
        return functionFor(ITERABLES_GET, position);
    }

    /**
     * Creates a function that returns the value at a given key. See {@code MAP_GET}.
     *
     * @param <K> key instance type
     * @param <V> value instance type
     * @param key
     * @return
     */
    @Nonnull
    public static <K, V> Function<Map<K,V>, V>at(K key) {
        // Absent keys yield null, as Map.get does.
        return functionFor(MAP_GET, key);
    }

    @Nonnull
    public static <K, V> Function<Map.Entry<K,V>, K> entryKey() {
        return Singletons.ENTRY_KEY;
    }

    @Nonnull
    public static <K, V> Function<Map.Entry<K,V>, V> entryValue() {
        return Singletons.ENTRY_VALUE;
    }

    @Nonnull
    public static <T> Function<T, Class<?>> classOf() {
        return Singletons.GET_CLASS;
    }

    @Nonnull
    public static <T> Function<Future<T>, T> getUnchecked() {
        return Singletons.GET_UNCHECKED;
    }

    ////////////////////////////////////////////////////////////////////////////

    private static final class Curry<F, T> extends PrettyPrintObject implements Callable<T> {
        private final Function<? super F, T> function;
        private final F argument;

        /**
         * The argument may be null, but the function is required.
         */
        private Curry(@Nullable F argument, Function<? super F, T> function) {
            Validate.notNull(function);
            this.function = function;
            this.argument = argument;
        }

        @Override
        public T call() throws Exception {
            return function.apply(argument);
        }

    }

    /**
     * Curries the given function by binding it with the given sample.
     *
     * @param <F> argument type
     * @param <T> return type
     * @param f
     * @param argument
     * @return
     */
    @Nonnull
    public static <F, T> Callable<T> curry(Function<? super F, T> f, @Nullable F argument) {
        return new Curry<>(argument, f);
    }

    /**
     * Submits the application of a function to a separatly configured work executor, waits for the result for the
     * given duration, and delegates to {@link IPIFutures#timelimited(ListenableFuture, long, TimeUnit, Object, com.google.common.util.concurrent.FutureCallback, java.util.concurrent.Executor)}
     * in case of timeout.
     *
     * @param <F> argument type
     * @param <T> return type
     * @param workExecutor
     * @param f
     * @param argument
     * @param fallbackValue
     * @param timeout
     * @param unit
     * @param compensationExecutor
     * @param compensation
     * @return
     */
    @Nonnull
    public static <F, T> Callable<T> submitApplyWithTimeout(
            ListeningExecutorService workExecutor,
            Function<F, T> f,
            @Nullable F argument,
            @Nullable T fallbackValue,
            long timeout,
            TimeUnit unit,
            Executor compensationExecutor,
            FutureCallback<T> compensation) {
        // The task is already running on workExecutor when this method returns, before the
        // returned Callable is ever called.
        final ListenableFuture<T> pending = workExecutor.submit(curry(f, argument)); // commences
        return IPIFutures.timelimited(pending, timeout, unit, fallbackValue, compensation, compensationExecutor);
    }

    /**
     * Submits the application of a function to a separatly configured work executor via
     * {@link Fun#submitApplyWithTimeout(ListeningExecutorService, Function, Object, Object, long, TimeUnit, Executor, FutureCallback)}
     * only when the returned command is run.
     *
     * @param <F> argument type
     * @param <T> return type
     * @param workExecutor
     * @param f
     * @param argument
     * @param fallbackValue
     * @param timeout
     * @param unit
     * @param compensationExecutor
     * @param compensation
     * @return
     */
    @Nonnull
    public static <F, T> Callable<T> wrapApplyWithTimeout(
            final ListeningExecutorService workExecutor,
            final Function<F, T> f,
            final @Nullable F argument,
            final @Nullable T fallbackValue,
            final long timeout,
            final TimeUnit unit,
            final Executor compensationExecutor,
            final FutureCallback<T> compensation) {

        Validate.notNull(workExecutor);
        Validate.notNull(f);

        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Every call submits a fresh task, so calling twice applies f twice.
                return submitApplyWithTimeout(workExecutor, f, argument, fallbackValue, timeout, unit, compensationExecutor, compensation)
                        .call();
            }
        };
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Delayed function evaluation. A {@link Future} that represents the computation of a function applied to a fixed
     * input; the function is evaluated on the first call to one of the {@code get} methods, and its reference and
     * input are released afterwards or on cancellation.
     *
     * @param <O> return type
     * @param <I> argument type
     */
    private static final class Delay<O, I> extends AbstractFuture<O> {
        private volatile Function<? super I, O> function;
        private volatile I input;

        private Delay(@Nullable I input, Function<? super I, O> function) {
            Validate.notNull(function);
            this.function = function;
            this.input = input;
        }

        /**
         * Synchronized so concurrent get calls evaluate the function at most once. Later calls
         * find isDone or a null function and skip evaluation.
         */
        private synchronized void force() {
            final Function<? super I, O> f = function;
            if (!isDone() && f != null) {
                try {
                    set(f.apply(input));
                } catch (Throwable e) {
                    setException(e);
                } finally {
                    // Releases function and input whatever the outcome, so the Future does not
                    // keep them reachable.
                    clear();
                }
            }
        }

        private synchronized void clear() {
            this.function = null;
            this.input = null;
        }

        @Override
        public O get() throws InterruptedException, ExecutionException {
            force();
            return super.get();
        }

        @Override
        public O get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, ExecutionException {
            force();
            return super.get(timeout, unit);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Clearing first means a get after cancel never evaluates the function and just
            // reports the cancellation.
            clear();
            return super.cancel(mayInterruptIfRunning);
        }


    }

    @SuppressWarnings(value = "unchecked")
    @Nonnull
    public static <F, T>  Function<F, ListenableFuture<T>> delay(Function<? super F, T> f) {
        // Looks up Fun's own static delay(input, operation) through a lookup with Fun's access and
        // binds f. Each application then yields a new, not yet evaluated Delay.
        return extractor(MethodHandles.lookup(), Object.class, ListenableFuture.class, "delay", f).buildUnchecked();
    }

    /**
     * Like {@link java.util.concurrent.FutureTask},
     * {@link Callable} and {@link Future}
     * this class will wrap any {@link Throwable}
     * and rethrow it wrapped in an {@link ExecutionException} when the {@link Future#get()}
     * methods are called on the returned {@link Future}.
     *
     * @param input
     * @param <F> argument type
     * @param <T> return type
     * @param operation
     * @return
     */
    @Nonnull
    public static <F,T>  ListenableFuture<T> delay(F input, Function<? super F, T> operation) {
        return new Delay<>(input, operation);
    }

    /**
     * Like {@code Futures.transform} but using {@link Fun#delay(java.lang.Object, com.google.common.base.Function)}.
     *
     * @param inputs
     * @param operation
     * @param <F>
     * @param <T>
     * @return
     */
    @Eager
    @Nonnull
    public static <F,T> List<ListenableFuture<T>> delayAll(Iterable<? extends F> inputs, Function<? super F, T> operation) {
        // One Delay per input, created now; none is evaluated until its get is called.
        ImmutableList.Builder<ListenableFuture<T>> delays = ImmutableList.<ListenableFuture<T>>builder();
        for (F input : inputs) {
            delays.add(delay(input, operation));
        }
        return delays.build();
    }

    @Eager
    @Nonnull
    public static <T>  List<T> getAllUnchecked(Iterable<? extends Future<T>> futures) {
        return IPILists.transformOnce(futures, getUnchecked());
    }

    @Nonnull
    public static <F, T> Function<Iterable<F>, List<T>> lift(final Function<? super F, T> f) {
        return new Function<Iterable<F>, List<T>>() {

            @Override public List<T> apply(@Nullable Iterable<F> xs) {
                // A null iterable maps to null instead of failing.
                return xs == null ? null : IPILists.transformOnce(xs, f);
            }
        };
    }

    @Nonnull
    public static <F, T> Function<F, T> first(final Predicate<? super T> test, final Iterable<? extends Function<? super F, T>> functions) {
        return new Function<F, T>() {
            @Override
            public T apply(F x) {
                // Returns the first result that passes the test. If none passes, it is the last
                // result, and with no functions it is null. The test also sees null results.
                T result = null;
                for (Function<? super F, T> f : functions) {
                    result = f.apply(x);
                    if (test.apply(result)) { break; }
                }
                return result;
            }
        };
    }

    @Nonnull
    public static <F, T> Function<F, Optional<T>> optional(Function<F, T> delegate) {
        Validate.notNull(delegate);
        return compose(Singletons.OPTIONAL, delegate);
    }

    @Nonnull
    public static <F, T> Function<F, T> getOrNull(Function<F, Optional<T>> delegate) {
        Validate.notNull(delegate);
        return compose(Singletons.GET_OR_NULL, delegate);
    }

    @Nonnull
    public static <F, T> Function<F, T> nullsafe(final Function<F, T> delegate) {
        Validate.notNull(delegate);
        if (DISABLE_HANDLE_COMPOSE) {
            // A null input returns null without calling the delegate.
            return new Function<F, T>() { @Override public T apply(F from) { return (from == null) ? null : delegate.apply(from); } };
        }
        return functionFor(Handles.nullsafe(handleFor(delegate), null));
    }

    @Nonnull
    public static <F, T> Function<F, T> nullReplace(final @Nullable T replacement, Function<F, T> primaryFunction) {
        Validate.notNull(primaryFunction);
        // With no replacement there is nothing to substitute, so the function is returned
        // unchanged.
        if (replacement == null) {
            return primaryFunction;
        }
        if (DISABLE_HANDLE_COMPOSE) {
            Function<T, T> replacer = new Function<T, T>() {
                @Override
                @Nonnull
                public T apply(T from) { return (from == null) ? replacement : from; }
            };
            return compose(replacer, primaryFunction);
        }
        return functionFor(Handles.nullReplace(handleFor(primaryFunction), replacement));
    }

    @Nonnull
    public static <T> Function<T, T> nonnull() {
        // Passes values through but throws NullPointerException on null.
        return Singletons.NON_NULL_IDENTITY;
    }

    @Nonnull
    public  static <T> Function<T, T> ensuring(final Predicate<T> check) {
        return new Function<T, T>() {
            @Override
            public T apply(T obj) {
                // A failed check throws IllegalArgumentException; otherwise the value passes
                // through unchanged.
                Validate.isTrue(check.apply(obj));
                return obj;
            }
        };
    }

    @Nonnull
    public static <S, I, T> Function<S, T> extractAndBuild(boolean memoizeBuild, Function<S, I> extract, Function<I, T> build) {
        // The memoizing variant caches build results with weak keys. Lookups then match
        // intermediates by identity, not equals. A null result from build makes the cache load
        // fail.
        return memoizeBuild
                ? compose(IPICaches.computer(true, build), extract)
                : compose(build, extract);
    }

    @Nonnull
    public static <S, E extends AnnotatedElement, A extends Annotation, T> Function<S, T> extractAndBuildViaAnnotation(boolean memoizeBuild, Class<A> annotation, boolean climbScope, Function<S, E> extract, Function<Tuple2<E,A>, T> build) {
        return extractAndBuild(memoizeBuild, compose(Annotations.annotation(annotation, climbScope), extract), build);
    }

    @Nonnull
    public static <T, V> Function<T, V> capture(@Nullable V dummyCall) {
        // Reads the method and arguments of the call just recorded on an emitter and binds those
        // arguments.
        final Tuple2<Method,Object[]> methodAndArguments = MethodInvocations.capture(null);
        return functionFor(methodAndArguments.getFirst(), methodAndArguments.getSecond());
    }

    @Nonnull
    public static <T, V> Function<T, V> captureNullsafe(@Nullable V dummyCall) {
        return nullsafe(capture(null));
    }

    @Nonnull
    public static <T, V> ExtractionChain<T, T, V> extractor(MethodHandles.Lookup lookup, Class<T> target, Class<V> returnType, String propertyMethodOrField, Object... bindArguments) {
        // Uses the lookup class as base, so members reachable only through that lookup can be
        // resolved.
        return ExtractionChain.root(lookup, lookup.lookupClass(), target, returnType, propertyMethodOrField, bindArguments);
    }

    @Nonnull
    public static <T, V> ExtractionChain<T, T, V> extractor(Class<T> target, Class<V> returnType, String propertyMethodOrField, Object... bindArguments) {
        // With the public lookup the target class itself is the base, and only public members are
        // reachable.
        return ExtractionChain.root(MethodHandles.publicLookup(), target, target, returnType, propertyMethodOrField, bindArguments);
    }


    ////////////////////////////////////////////////////////////////////////////

    public static class ExtractionChain<F, I, V> implements Builder<Function<F, V>> {
        @CheckForNull
        private final ExtractionChain<F, ?, I> head;
        private MethodHandles.Lookup lookup;
        private Class<?> base;
        private Class<I> intermediate;
        private Class<V> returnType;
        private Object[] bindArguments;
        private String step;

        private ExtractionChain(@Nullable ExtractionChain<F, ?, I> head, MethodHandles.Lookup lookup, Class<?> base, Class<I> target, Class<V> returnType, String step, Object... bindArguments) {
            this.head = head;
            this.lookup = lookup;
            this.base = base;
            this.intermediate = target;
            this.returnType = returnType;
            this.step =  step;
            this.bindArguments = bindArguments;
        }

        public static <F, V> ExtractionChain<F, F, V> root(MethodHandles.Lookup lookup, Class<?> base, Class<F> target, Class<V> returnType, String start, Object... bindArguments) {
            return new ExtractionChain<>(null, lookup, base, target, returnType, start, bindArguments);
        }

        public <W> ExtractionChain<F, V, W> step(Class<W> returnType, String step, Object... bindArguments) {
            return step(this.returnType, returnType, step, bindArguments);
        }

        public <X, W> ExtractionChain<F, X, W> step(Class<X> target, Class<W> returnType, String step, Object... bindArguments) {
            // The next step must accept what this step returns. For example, stepping with target
            // String after a step returning Object is rejected.
            if (!target.isAssignableFrom(this.returnType)) {
                throw new IllegalArgumentException("cannot assign from " + this.returnType + " to " + target);
            }
            ExtractionChain<F, I, X> h = (ExtractionChain<F, I, X>) this;
            // The previous return type becomes the base of the new step, so the method is resolved
            // on that class.
            return new ExtractionChain<F, X, W>(h, h.lookup, this.returnType, target, returnType, step, bindArguments);
        }

        public ExtractionChain<F, I, V> on(Class<?> base) {
            // Changes this step in place rather than copying it. Call it before build.
            this.base = base;
            return this;
        }

        @Override
        public Function<F, V> build() {
            // Builds the preceding steps recursively, then applies this step to their result.
            final Function<F, I> h = buildHead();
            return h == null
                    ? functionFor(getHandle())
                    : compose(functionFor(getHandle()), h);
        }

        public <G, W> Function<G, W> buildUnchecked() {
            final Function<F, V> raw = build();
            @SuppressWarnings(value = "unchecked")
            final Function<G, W> cooked = (Function<G, W>) raw;
            return cooked;
        }

        public Predicate<F> buildPredicate() {
            // Accepts both boolean and Boolean as the final return type.
            if (!Boolean.class.equals(Primitives.wrap(returnType))) {
                throw new IllegalStateException("chain must be at a boolean to create a predicate");
            }
            @SuppressWarnings(value = "unchecked")
            final ExtractionChain<F,?,Boolean> boolChain = (ExtractionChain<F,?,Boolean>) this;
            return IPIPredicates.predicateFor(boolChain.build());
        }

        public <G> Predicate<G> buildUncheckedPredicate() {
            final Predicate<F> raw = buildPredicate();
            @SuppressWarnings(value = "unchecked")
            final Predicate<G> cooked = (Predicate<G>) raw;
            return cooked;
        }

        @CheckForNull
        private Function<F, I> buildHead() {
            return head == null ? null : head.build();
        }

        @Nonnull
        private MethodHandle getHandle() {
            return Handles.extractor(lookup, base, intermediate, returnType, step, bindArguments);
        }


    }

}
