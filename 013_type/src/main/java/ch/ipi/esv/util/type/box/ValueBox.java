/*
 * Already-completed Box holding either a value or a failure in one field, with a flag telling
 * which. A failure is stored pre-wrapped as an ExecutionException, which get throws; otherwise get
 * returns the value, possibly null, at once and ignores any timeout. Serialization normally writes
 * the box itself.
 */
package ch.ipi.esv.util.type.box;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.global.tuneables.Tunables;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A {@link java.util.concurrent.Future} that is already completed with a value or an exception.
 */
public class ValueBox<T extends Serializable> implements Box<T> {
    private static final long serialVersionUID = 917922601L;

    /**
     * When this tunable is true, writeReplace rewraps failures in GlobalException before they are
     * written.
     */
    private static final boolean EXCEPTIONS_AS_GLOBAL_EXCEPTIONS = Tunables.getBoolean(ValueBox.class, "use_global_exceptions", false);

    private final @Nullable Object value;
    /**
     * True means value holds the ExecutionException built by withException.
     */
    private final boolean valueIsException;

    private ValueBox(@Nullable final Object value, final boolean exception) {
        this.value = value;
        this.valueIsException = exception;
    }

    public static <T extends Serializable> ValueBox<T> with(final @Nullable T value) {
        return new ValueBox<>(value, false);
    }

    public static <T extends Serializable> ValueBox<T> withException(final Throwable exception) {
        return new ValueBox<>(new ExecutionException(exception), true);
    }

    protected Object writeReplace() {
        if (EXCEPTIONS_AS_GLOBAL_EXCEPTIONS && this.valueIsException)
            return ValueBox.withException(new GlobalException((Throwable) this.value));

        return this;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    /**
     * Lets callers check for a stored failure without catching the exception from get.
     */
    public boolean willThrow() {
        return this.valueIsException;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public T get() throws ExecutionException {
        if (this.valueIsException)
            throw (ExecutionException) this.value;

        return (T) this.value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
