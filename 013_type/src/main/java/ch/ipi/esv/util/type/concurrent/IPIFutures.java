/*
 * Builds composition helpers over Guava ListenableFutures. timelimited returns a Callable that
 * waits a bounded time for a future. On timeout it yields a fallback value and registers a
 * compensation callback that runs whenever the future finishes. The sequence methods turn a list
 * of tasks into a list of futures. The first task is submitted at once; each later task is
 * submitted only after its predecessor's future succeeds, and its outcome is forwarded into a
 * SettableFuture handed out up front. A failure fails each later future in the returned list.
 */
package ch.ipi.esv.util.type.concurrent;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * Extensions to utilities of {@link com.google.common.util.concurrent.Futures}.
 * */
public class IPIFutures {

    private IPIFutures() {
    }

    @Nonnull
    public static <V> Callable<V> timelimited(ListenableFuture<V> future, long timeout, TimeUnit unit, @Nullable V timeoutValue, FutureCallback<V> compensation, Executor compensationExecutor) {
        // The constructor takes the executor before the callback, the reverse of this method's
        // parameter order.
        return new TimeLimited<>(future, timeout, unit, timeoutValue, compensationExecutor, compensation);
    }

    private static final class TimeLimited<V> implements Callable<V> {

        private final ListenableFuture<V> future;

        private final V timeoutValue;

        private final long timeout;

        private final TimeUnit unit;

        private final Executor compensationExecutor;

        private final FutureCallback<V> compensation;

        private TimeLimited(ListenableFuture<V> future, long timeout, TimeUnit unit, @Nullable V timeoutValue, Executor compensationExecutor, FutureCallback<V> compensation) {
            Validate.notNull(future);
            Validate.notNull(unit);
            Validate.notNull(compensationExecutor);
            Validate.notNull(compensation);
            this.future = future;
            this.timeoutValue = timeoutValue;
            this.timeout = timeout;
            this.unit = unit;
            this.compensationExecutor = compensationExecutor;
            this.compensation = compensation;
        }

        @Override
        public V call() throws Exception {
            try {
                // The future is not cancelled on timeout. It keeps running, and compensation later
                // receives its outcome on compensationExecutor.
                return future.get(timeout, unit);
            } catch (TimeoutException e) {
                return compensate();
            } catch (ExecutionException e) {
                // A cause that is an Exception or Error is rethrown unwrapped. Only some other
                // Throwable leaves the ExecutionException to be thrown. InterruptedException and
                // CancellationException from get are not caught and propagate.
                Throwables.propagateIfPossible(e.getCause(), Exception.class);
                throw e;
            }
        }

        private V compensate() {
            Futures.addCallback(future, compensation, compensationExecutor);
            return timeoutValue;
        }
    }

    /**
     * Execute the runnables sequentially. The principle is somehow different than {@link Futures#allAsList(Iterable)}.
     * Basically, a sequence of {@link Runnable}s {@code R1, ..., Rn} is being translated into a sequence {@code ListenableFuture<?> F1, ..., Fn}.
     * The first future is the submission of runnable {@code R1}.
     * Each subsequent future {@code Fi} receives the outcome of {@code Ri}, which is submitted once {@code Fi-1} has completed successfully.
     * <br/><br/>
     * <b>error handling:</b> In case of a failure of a preceding future, the receiver will be notified and the chain break.
     * */
    @Nonnull
    public static List<ListenableFuture<?>> sequenceRunnables(ListeningExecutorService executor, Iterable<? extends Runnable> tasks) {
        // The copy gives the size check and the head/tail split one fixed list. An empty input
        // returns an empty list and submits nothing.
        final List<Runnable> ts = ImmutableList.copyOf(tasks);
        final int n = ts.size();
        if (n < 1) {
            return ImmutableList.of();
        } else {
            final Runnable head = ts.get(0);
            final List<Runnable> tail = ts.subList(1, n);
            // Only the head is submitted here; every other task is submitted from a callback.
            return sequenceRunnablesAfter(executor, executor.submit(head), tail);
        }
    }

    /**
     * Returns [task, S1, ..., Sk] for k remaining tasks: tasks.get(i) starts after element i
     * succeeds, and its outcome fills element i+1. With R1, R2, R3 the result is [submit(R1), S1,
     * S2]: R2 starts when submit(R1) succeeds, and R3 when S1 does. A head that has already
     * finished still fires its callback as soon as the callback is attached.
     */
    private static List<ListenableFuture<?>> sequenceRunnablesAfter(ListeningExecutorService executor, ListenableFuture<?> task, List<? extends Runnable> tasks) {
        final int numTasks = tasks.size();
        final List<SettableFuture<Object>> receivers = createSettableFutures(numTasks);
        final ImmutableList.Builder<ListenableFuture<?>> seqs = ImmutableList.builder();
        seqs.add(task);
        seqs.addAll(receivers);
        final List<ListenableFuture<?>> sequenced = seqs.build();
        for (int i = 0; i < numTasks; i++) {
            chainRunnable(sequenced.get(i), tasks.get(i), receivers.get(i), executor);
        }
        return sequenced;
    }

    private static <F, T> void chainRunnable(ListenableFuture<F> after, final Runnable task, @Nullable final SettableFuture<T> deliverTo, final ListeningExecutorService executor) {
        final FutureCallback<F> cb = new FutureCallback<F>() {
            @Override
            public void onSuccess(F result) {
                // submit(Runnable) yields a future of unknown type holding null on success; the
                // cast only adapts its type for propagate.
                final ListenableFuture<T> next = (ListenableFuture<T>) executor.submit(task);
                if (deliverTo != null) {
                    propagate(next, deliverTo);
                }
            }
            @Override
            public void onFailure(Throwable t) {
                if (deliverTo != null) {
                    // The cause gains one wrapper per step. If the first future fails, the third
                    // fails with two nested sequence aborted exceptions around the original cause.
                    deliverTo.setException(new RuntimeException("sequence aborted", t));
                }
            }
        };
        // The callback is dispatched through the task executor, so the next submit happens on that
        // executor, not on the thread that completed the predecessor.
        Futures.addCallback(after, cb, executor);
    }

    @Nonnull
    public static <T> List<ListenableFuture<T>> sequenceCallables(ListeningExecutorService executor, Iterable<? extends Callable<T>> tasks) {
        // Same scheme as sequenceRunnables, except that each future carries its callable's value.
        final List<Callable<T>> ts = ImmutableList.copyOf(tasks);
        final int n = ts.size();
        if (n < 1) {
            return ImmutableList.of();
        } else {
            final Callable<T> head = ts.get(0);
            final List<Callable<T>> tail = ts.subList(1, n);
            return sequenceCallablesAfter(executor, executor.submit(head), tail);
        }
    }

    private static <T> List<ListenableFuture<T>> sequenceCallablesAfter(ListeningExecutorService executor, ListenableFuture<T> task, List<? extends Callable<T>> tasks) {
        final int numTasks = tasks.size();
        final List<SettableFuture<T>> receivers = createSettableFutures(numTasks);
        final ImmutableList.Builder<ListenableFuture<T>> seqs = ImmutableList.builder();
        seqs.add(task);
        seqs.addAll(receivers);
        final List<ListenableFuture<T>> sequenced = seqs.build();
        for (int i = 0; i < numTasks; i++) {
            chainCallable(sequenced.get(i), tasks.get(i), receivers.get(i), executor);
        }
        return sequenced;
    }

    private static <F, T> void chainCallable(ListenableFuture<F> after, final Callable<? extends T> task, @Nullable final SettableFuture<T> deliverTo, final ListeningExecutorService executor) {
        final FutureCallback<F> cb = new FutureCallback<F>() {
            @Override
            public void onSuccess(F result) {
                final ListenableFuture<? extends T> next = executor.submit(task);
                if (deliverTo != null) {
                    propagate(next, deliverTo);
                }
            }
            @Override
            public void onFailure(Throwable t) {
                if (deliverTo != null) {
                    deliverTo.setException(new RuntimeException("sequence aborted", t));
                }
            }
        };
        Futures.addCallback(after, cb, executor);
    }

    /**
     * Copies the outcome of src into dest. directExecutor runs the copy on whichever thread
     * completes src. If dest is already done or cancelled, set and setException have no effect.
     */
    private static <T, F extends T> void propagate(ListenableFuture<F> src, final SettableFuture<T> dest) {
        final FutureCallback<F> cb = new FutureCallback<F>() {
            @Override
            public void onSuccess(F result) {
                dest.set(result);
            }
            @Override
            public void onFailure(Throwable t) {
                dest.setException(t);
            }
        };
        Futures.addCallback(src, cb, MoreExecutors.directExecutor());
    }

    /**
     * Each receiver starts unset and is completed only by propagate or by an onFailure callback.
     */
    private static <T> List<SettableFuture<T>> createSettableFutures(int n) {
        final ImmutableList.Builder<SettableFuture<T>> result = ImmutableList.builder();
        for (int i = 0; i < n; i++) {
            result.add(SettableFuture.<T>create());
        }
        return result.build();
    }
}
