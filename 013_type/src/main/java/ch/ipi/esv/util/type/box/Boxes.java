/*
 * Static factory and unboxing entry point for the box types. It wraps plain values, exceptions,
 * existing futures, lazy suppliers and asynchronously submitted callables into boxes. It also
 * unwraps any box with a timeout. Unboxing turns checked failures into unchecked ones, so callers
 * get either the value or a runtime exception.
 */
package ch.ipi.esv.util.type.box;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.box.delivery.DeliveryBox;
import ch.ipi.esv.util.type.box.guard.BoxGuard;

import com.google.common.base.Supplier;
import com.google.common.collect.ComputationException;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Boxes {
    /**
     * Cached pool shared by every submit call; it creates threads on demand and reuses idle ones.
     */
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();

    private static final long DEFAULT_UNBOX_TIMEOUT_MINUTES = 3;
    /**
     * Read once at class load from the tunable key, with three minutes passed as the default.
     */
    private static final long UNBOX_TIMEOUT_MINUTES = Tunables.getLong(Boxes.class, "unbox_timout_minutes", DEFAULT_UNBOX_TIMEOUT_MINUTES);

    private Boxes() {}

    /**
     * wraps a serializable value
     */
    public static @Nonnull <T extends Serializable> ValueBox<T> wrapValue(final @Nullable T value) {
        return ValueBox.with(value);
    }

    /**
     * wraps a serializable exception (or throwable)
     */
    public static @Nonnull <T extends Serializable> ValueBox<T> wrapException(final Throwable exception) {
        return ValueBox.withException(exception);
    }

    public static <T> DeliveryBox<T> forDelivery() {
        return DeliveryBox.create();
    }

    public static <T> DeliveryBox<T> forDeliveryWithGuard(BoxGuard guard) {
        return DeliveryBox.create(guard);
    }

    public static @Nonnull <T> FutureBox<T> wrapFuture(final Future<T> source) {
        return FutureBox.with(source);
    }

    /**
     * Lazily computes a value.
     *
     * <p>The result is memoized, so the supplier is not called again once it has returned a value.</p>
     */
    public static @Nonnull <T> DelayBox<T> delay(final Supplier<T> later) {
        return DelayBox.with(later);
    }

    public static @Nonnull <T> FutureBox<T> submit(final Callable<T> source) {
        // The task starts at once on the shared pool; the returned box only wraps its Future.
        return wrapFuture(ASYNC.submit(source));
    }

    public static @CheckForNull <T> T unbox(final Box<T> box, final long timeout, final TimeUnit unit) {
        try {
            return box.get(timeout, unit);
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // Uses the cause when there is one, so a task's RuntimeException reaches the caller
            // unchanged. For example, an IllegalStateException thrown inside a submitted Callable
            // is rethrown as itself, while an IOException becomes a ComputationException.
            final Throwable outcome = cause == null ? e : cause;

            if (outcome instanceof RuntimeException)
                throw (RuntimeException) outcome;

            throw new ComputationException(outcome);
        } catch (TimeoutException e) {
            // Timeout and interruption are reported as a plain RuntimeException that keeps the
            // original as its cause.
            throw new RuntimeException("unboxing timeout", e);
        } catch (InterruptedException e) {
            throw new RuntimeException("unbox interrupted", e);
        }
    }

    public static @CheckForNull <T> T unbox(final Box<T> box) {
        // Uses the tunable minute timeout; a box that is not done by then fails with "unboxing
        // timeout".
        return unbox(box, UNBOX_TIMEOUT_MINUTES, TimeUnit.MINUTES);
    }

    public static @Nonnull <T> T unboxNotNull(final Box<T> box) {
        // Null content is treated as an error here rather than returned.
        final T unboxed = unbox(box);

        if (unboxed != null)
            return unboxed;

        throw new NullPointerException("the box contained null");
    }
}
