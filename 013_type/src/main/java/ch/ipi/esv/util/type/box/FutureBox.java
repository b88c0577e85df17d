/*
 * Box around an existing Future that forwards state queries and cancellation to it. Before each
 * get, an optional BoxGuard is allowed to inspect the box. When serialized, it waits up to the
 * tunable timeout for the result and writes a ValueBox carrying the value or the failure instead.
 * The transient future and guard are therefore never written.
 */
package ch.ipi.esv.util.type.box;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.box.guard.BoxGuard;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

public class FutureBox<T> implements Box<T> {
    private static final long serialVersionUID = 1965354812L;

    private static final long DEFAULT_SERIALIZATION_TIMEOUT_MINUTES = 15;
    /**
     * Read once at class load, with fifteen minutes passed to the tunable lookup as the default.
     */
    private static final long SERIALIZATION_TIMEOUT_MINUTES = Tunables.getLong(FutureBox.class, "serialization_timeout_minutes", DEFAULT_SERIALIZATION_TIMEOUT_MINUTES);

    private final transient Future<T> provider;
    @CheckForNull
    private final transient BoxGuard guard;

    /**
     * Leaves provider and guard null, so any Future method on such an instance throws
     * NullPointerException unless a subclass overrides it.
     */
    protected FutureBox() {
        this.provider = null;
        this.guard = null;
    }

    protected FutureBox(final Future<T> provider, final @Nullable BoxGuard guard) {
        // A null provider is rejected at construction; the guard may stay null.
        Validate.notNull(provider);

        this.provider = provider;
        this.guard = guard;
    }

    public static <T> FutureBox<T> with(final Future<T> provider) {
        return new FutureBox<>(provider, null);
    }

    protected Object writeReplace() {
        try {
            // Blocks the serializing thread for up to the timeout. Interruption and timeout are
            // stored as the failure themselves, while an ExecutionException is stored by its
            // cause.
            final Serializable value = (Serializable) get(SERIALIZATION_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            return Boxes.wrapValue(value);
        } catch (InterruptedException e) {
            return Boxes.wrapException(e);
        } catch (ExecutionException e) {
            return Boxes.wrapException(e.getCause());
        } catch (TimeoutException e) {
            return Boxes.wrapException(e);
        }
    }

    protected Object readResolve() {
        throw new AssertionError("not possible if #writeReplace is working");
    }

    @Override
    public boolean isDone() {
        return this.provider.isDone();
    }

    @Override
    public boolean isCancelled() {
        return this.provider.isCancelled();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return this.provider.cancel(mayInterruptIfRunning);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        consultGuard();
        return this.provider.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        consultGuard();
        return this.provider.get(timeout, unit);
    }

    private void consultGuard() {
        if (this.guard != null)
            this.guard.allowedToGetValue(this);
    }
}
