/*
 * Routes calls made on a generated proxy of a call interface to a delegate object, and turns each
 * adapter call into a small per-thread state machine. createAdapter builds a ProxyAdapter. Its
 * prepare(params) stores a new ThreadLocalAdapterCall as the current thread's active call and
 * returns the proxy. On that proxy, methods declared by AdapterCall act on the active call, while
 * any other method is invoked by reflection on the delegate, with arguments rebuilt from the
 * prepared ones under the CallTargetInspector's in/out rules. Calls must go prepare, optional
 * setup, one target method, getResult, then close; out and in-out parameters travel as holders
 * whose values are read back after the delegate returns.
 */
package ch.ipi.esv.util.type.adapter;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.annotation.Exclude;
import ch.ipi.esv.util.type.bridge.function.BiFunc;
import ch.ipi.esv.util.type.collection.IPIMaps;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Adapters
{
    private Adapters()
    {
    }

    /**
     * Each adapter gets its own proxy, but all proxies share one stateless handler; the per-call
     * state lives in the thread-local active call, not in the adapter.
     */
    @Nonnull
    public static <I, O, C extends AdapterCall<I, O, C>> Adapter<C> createAdapter(Object delegate, Class<C> callInterface, CallTargetInspector<?, I, O, ?> inspector)
    {
        return new ProxyAdapter<I, O, C>(delegate, callInterface, inspector);
    }

    /**
     * Holds the fixed parts of a call, the inspector and the delegate, so the same adapter can be
     * prepared again for each call.
     */
    private static class ProxyAdapter<I, O, C extends AdapterCall<I, O, C>> extends PrettyPrintObject implements Adapter<C>
    {
        /**
         * Stateless and shared, because the handler finds all call state through
         * ThreadLocalAdapterCall.getActive().
         */
        private static final ProxyAdapterInvocationHandler HANDLER = new ProxyAdapterInvocationHandler();

        private final CallTargetInspector<?, I, O, ?> inspector;
        private final Object delegate;
        @Exclude
        private final C proxy;

        @SuppressWarnings ("unchecked")
        public ProxyAdapter(Object delegate, Class<C> callInterface, CallTargetInspector<?, I, O, ?> inspector)
        {
            this.inspector = inspector;
            this.delegate = delegate;
            // Guava's Reflection.newProxy rejects a callInterface that is not an interface; the
            // unchecked cast holds because the proxy implements exactly that interface.
            this.proxy = (C) Reflection.newProxy(callInterface, HANDLER);
        }

        @SuppressWarnings("unchecked")
        @Override
        public C prepare(Object... params)
        {
            // The raw cast lets the inspector's wildcard types be rebound; a second prepare on
            // this thread before close replaces the first call's state.
            ThreadLocalAdapterCall.activate((CallTargetInspector) inspector, delegate, params);
            // The same proxy comes back from every prepare; which call it drives is decided by the
            // thread that uses it.
            return proxy;
        }

        private static class ProxyAdapterInvocationHandler extends AbstractInvocationHandler
        {
            /**
             * Guava's AbstractInvocationHandler answers equals, hashCode and toString itself, so
             * only other methods arrive here. A target method runs with the params given to
             * prepare; its own args are used only for AdapterCall methods.
             */
            @Override
            protected Object handleInvocation(Object proxy, Method method, Object[] args) throws Throwable
            {
                return isSelfCall(method)
                       ? selfCall(method, args)
                       : ThreadLocalAdapterCall.getActive().call(method);
            }

            /**
             * Only methods whose declaring class is AdapterCall itself are treated as operations
             * on the call state.
             */
            private boolean isSelfCall(Method method)
            {
                return AdapterCall.class.equals(method
                                                    .getDeclaringClass());
            }

            /**
             * A cause that is an Exception or Error is rethrown as is; any other cause leaves the
             * InvocationTargetException to be wrapped in a RuntimeException by
             * Throwables.propagate.
             */
            private Object selfCall(Method method, Object[] args) throws Exception
            {
                try
                {
                    return method
                        .invoke(ThreadLocalAdapterCall.getActive(), args);
                }
                catch (InvocationTargetException e)
                {
                    Throwables.propagateIfPossible(e
                                            .getCause(), Exception.class);
                    throw Throwables.propagate(e);
                }
            }
        }
    }

    /**
     * prepare must come before each use of the returned proxy, since it creates the state that the
     * proxy's methods work on.
     */
    public static interface Adapter<C extends AdapterCall<?, ?, C>>
    {
        C prepare(Object... params);
    }

    /**
     * C is the concrete call interface, so a sub-interface that adds the target methods can be
     * driven and configured through one proxy.
     */
    public static interface AdapterCall<I, O, C extends AdapterCall<I, O, C>> extends AutoCloseable
    {
        /**
         * Once set, each input value is produced by the mapper under its input id, applied to the
         * whole prepare array; without mappers, the prepare argument at the same position is used.
         */
        void setParameterMappers(Map<I, ? extends Function<? super Object[], ?>> mappersByParamName);

        /**
         * Applied to the delegate's failure, unwrapped from InvocationTargetException, before it
         * is stored and rethrown.
         */
        void setExceptionMapper(Function<Throwable, ? extends Throwable> mapper);

        /**
         * Absent both when the key was never put and when it was put with null.
         */
        @Nonnull
        <T> Optional<T> lookupCallContext(Object key);

        /**
         * Returns the stored value so a put can be used inline.
         */
        @Nonnull
        <T> T putCallContext(Object key, T value);

        <T, R> R getResult(final BiFunc<T, Map<O, Object>, ? extends R> mapper) throws ExecutionException;

        /**
         * Redeclared without a throws clause so try-with-resources needs no catch; closing also
         * clears the thread's active call.
         */
        void close();
    }

    /**
     * Mutable state of one adapter call, reached from its thread through ACTIVE; U is the
     * inspector's per-method info and H its holder type.
     */
    private static class ThreadLocalAdapterCall<U, H, I, O, C extends AdapterCall<I, O, C>> extends PrettyPrintObject implements AdapterCall<I, O, C>
    {
        /**
         * PREPARED until the delegate has run, then RETURN or THROW by outcome, and CLOSED after
         * close; since call needs PREPARED, a second target call fails with IllegalStateException.
         */
        private enum State
        {
            PREPARED, RETURN, THROW, CLOSED
        }

        /**
         * Holds at most one call per thread; getActive fails when prepare has not run or close has
         * removed the entry.
         */
        private static final ThreadLocal<ThreadLocalAdapterCall<?, ?, ?, ?, ?>> ACTIVE = new ThreadLocal<ThreadLocalAdapterCall<?, ?, ?, ?, ?>>();

        private State state = State.PREPARED;
        private final CallTargetInspector<U, I, O, H> inspector;
        private final Object delegate;
        /**
         * Starts as the prepare arguments and is replaced in mapParams by the array built for the
         * target method.
         */
        private Object[] params;
        private Map<Object, Object> context;
        private Function<Throwable, ? extends Throwable> exceptionMapper;
        /**
         * The delegate's return value after RETURN, or an ExecutionException wrapping the mapped
         * failure after THROW.
         */
        private Object result;
        /**
         * Holders keyed by output id while the delegate runs; after a normal return, replaced by
         * the values read out of them.
         */
        private Map<O, Object> outParamsByName;
        private Map<I, ? extends Function<? super Object[], ?>> mappersByParamName;

        protected ThreadLocalAdapterCall(CallTargetInspector<U, I, O, H> inspector, Object delegate, Object[] params)
        {
            this.inspector = inspector;
            this.delegate = delegate;
            this.params = params;
        }

        @Nonnull
        public static <U, H, I, O, C extends AdapterCall<I, O, C>> AdapterCall<I, O, C> activate(CallTargetInspector<U, I, O, H> inspector, Object delegate, Object... params)
        {
            ThreadLocalAdapterCall<U, H, I, O, C> c = new ThreadLocalAdapterCall<U, H, I, O, C>(inspector, delegate, params);
            ACTIVE
                .set(c);
            return c;
        }

        @Nonnull
        public static ThreadLocalAdapterCall<?, ?, ?, ?, ?> getActive()
        {
            ThreadLocalAdapterCall<?, ?, ?, ?, ?> c = ACTIVE.get();
            if (c == null)
                throw new IllegalStateException("not active");
            return c;
        }

        @Override
        public void close()
        {
            this.state = State.CLOSED;
            // Clears this thread's entry whichever call it holds; no earlier call is restored.
            ACTIVE.remove();
        }

        /**
         * Passes when the current state equals any of the given states, otherwise throws
         * IllegalStateException naming the current state.
         */
        private void checkState(State... states)
        {
            State current = state;
            for (State s : states)
                if (current
                    .equals(s))
                    return;
            throw new IllegalStateException("illegal state: " + current);
        }

        /**
         * Created on first use, so calls that never touch context allocate no map.
         */
        private <T> Map<Object, T> getContext()
        {
            if (context == null)
                context = IPIMaps.newEnumShardedMap();
            return Casting.cast(context);
        }

        @Override
        public <T> Optional<T> lookupCallContext(Object key)
        {
            Map<Object, T> ctxt = getContext();
            return Optional.fromNullable(ctxt
                                    .get(key));
        }

        @Override
        public <T> T putCallContext(Object key, T obj)
        {
            getContext()
                .put(key, obj);
            return obj;
        }

        @Override
        public void setParameterMappers(Map<I, ? extends Function<? super Object[], ?>> mappersByParamName)
        {
            this.mappersByParamName = mappersByParamName;
        }

        @Override
        public void setExceptionMapper(Function<Throwable, ? extends Throwable> mapper)
        {
            this.exceptionMapper = mapper;
        }

        /**
         * Mapping runs outside the try, so a mapping failure is thrown directly and leaves the
         * state PREPARED; only failures from Method.invoke go through captureException. The Method
         * comes from the call interface, so invoke accepts the delegate only if it is an instance
         * of the method's declaring type.
         */
        public Object call(Method method) throws Exception
        {
            checkState(State.PREPARED);
            mapParams(method);
            try
            {
                return captureResult(method
                                         .invoke(delegate, params));
            }
            catch (Exception e)
            {
                throw captureException(e);
            }
        }

        /**
         * The new array has exactly the target method's arity, however many values prepare
         * received. Example: prepare("x") with target foo(String a, H b), a input and b output,
         * gives params {"x", empty holder}.
         */
        private void mapParams(Method method)
        {
            Object[] origParams = params;
            U info = inspector
                .getMethodInfo(method);
            Class<?>[] targetTypes = method
                .getParameterTypes();
            int numParams = targetTypes.length;
            params = new Object[numParams];
            for (int i = 0; i < numParams; ++i)
                params[i] = mapParam(origParams, targetTypes[i], method, i, info);
        }

        private Object mapParam(Object[] origParams, Class<?> targetType, Method method, int i, U info)
        {
            I inId = inspector
                .getInputParameterId(info, method, i);
            O outId = inspector
                .getOutputParameterId(info, method, i);
            // In-out parameters get a holder filled with the mapped input, output-only ones an
            // empty holder, inputs the bare value; a parameter with neither id is an
            // AssertionError.
            if (inId != null && outId != null)
                return registerOut(outId, mapParamValue(targetType, origParams, i, inId));
            else if (inId != null)
                return mapParamValue(targetType, origParams, i, inId);
            else if (outId != null)
                return registerOut(outId);
            else
                throw new AssertionError("parameter must be either in, out or inout");
        }

        /**
         * Without mappers the prepare array must be at least as long as the parameter list, or
         * indexing throws ArrayIndexOutOfBoundsException.
         */
        private Object mapParamValue(Class<?> targetType, Object[] origParams, int i, I inId)
        {
            if (mappersByParamName != null)
            {
                Function<? super Object[], ?> m = mappersByParamName
                    .get(inId);
                if (m == null)
                    throw new RuntimeException("missing mapper for parameter " + inId);
                return checkMapping(targetType, inId, m
                    .apply(origParams));
            }
            else
                return checkMapping(targetType, inId, origParams[i]);
        }

        /**
         * Null passes for any declared type; any other value must be an instance of the
         * parameter's class or the call fails before the delegate runs.
         */
        private static Object checkMapping(Class<?> targetType, Object paramName, Object mapped)
        {
            if (mapped != null && !targetType
                .isInstance(mapped))
            {
                String targetName = targetType
                    .getName();
                String mappedName = mapped
                    .getClass()
                    .getName();
                throw new RuntimeException(String.format("incompatible mapping for param %s [Expected: %s, but got %s].", paramName, targetName, mappedName));
            }
            return mapped;
        }

        private H registerOut(O outId)
        {
            return registerHolder(outId, inspector
                .createEmptyHolder());
        }

        private H registerOut(O outId, @Nullable Object in)
        {
            return registerHolder(outId, inspector
                .createHolder(in));
        }

        /**
         * LinkedHashMap keeps output parameters in parameter order; a repeated output id replaces
         * the earlier holder but keeps its first position.
         */
        private H registerHolder(O outId, H holder)
        {
            if (outParamsByName == null)
                outParamsByName = Maps.newLinkedHashMap();
            outParamsByName
                .put(outId, holder);
            return holder;
        }

        /**
         * transformValues is a lazy view, so copying it into a new LinkedHashMap reads each holder
         * once, here, in order. With no output parameters the map is an empty immutable map, never
         * null.
         */
        private Object captureResult(Object invokeResult)
        {
            final CallTargetInspector<U, I, O, H> i = this.inspector;
            this.state = State.RETURN;
            this.result = invokeResult;
            this.outParamsByName = outParamsByName == null
                                   ? ImmutableMap.<O, Object> of()
                                   : Maps
                                       .newLinkedHashMap(Maps
                                                             .transformValues(outParamsByName, new Function<Object, Object>()
                                                             {
                                                                 @Override
                                                                 public Object apply(Object holder)
                                                                 {
                                                                     return i
                                                                         .valueFrom(Casting.cast(holder));
                                                                 }
                                                             }));
            return invokeResult;
        }

        private Exception captureException(Exception e)
        {
            this.state = State.THROW;
            // Reflection wraps the delegate's own exception, so its cause is what the mapper and
            // callers see.
            Throwable ex = e instanceof InvocationTargetException
                           ? e
                               .getCause()
                           : e;
            if (exceptionMapper != null)
                ex = exceptionMapper
                    .apply(ex);
            // Stored as the result, so a later getResult rethrows the mapped failure.
            this.result = new ExecutionException(ex);
            // Errors are rethrown by Throwables.propagate and other non-Exception Throwables are
            // wrapped in a RuntimeException; the state is THROW either way.
            if (ex instanceof Exception)
                return (Exception) ex;
            else
                throw Throwables.propagate(ex);
        }

        /**
         * Allowed only after the delegate ran and does not change state, so it can be called more
         * than once before close; through the proxy it fails as not active after close.
         */
        @SuppressWarnings ("unchecked")
        @Override
        public <T, R> R getResult(BiFunc<T, Map<O, Object>, ? extends R> mapper) throws ExecutionException
        {
            checkState(State.RETURN, State.THROW);
            if (State.THROW.equals(state))
                throw (ExecutionException) result;
            else
                return mapper
                    .apply(Casting.<T> cast(result), outParamsByName);
        }
    }

    /**
     * Says which parameters of a target method are inputs, outputs or both; getMethodInfo runs
     * once per call and its result is passed to both id lookups for every index.
     */
    public static interface CallTargetInspector<U, I, O, H> extends ParameterHolderHelper<H>
    {
        @Nonnull
        U getMethodInfo(Method method);

        @CheckForNull
        I getInputParameterId(U info, Method method, int index);

        @CheckForNull
        O getOutputParameterId(U info, Method method, int index);
    }

    public static interface ParameterHolderHelper<H>
    {
        @Nonnull
        H createEmptyHolder();

        @Nonnull
        H createHolder(@Nullable Object in);

        /**
         * Called once per output holder right after the delegate returns; a null value stays in
         * the out-values map.
         */
        @CheckForNull
        <T> T valueFrom(H holder);
    }
}
