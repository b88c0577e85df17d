/*
 * Holds one value that is cleared after a delay. Each remember call stores a value under a new
 * generation number and schedules a clearing task on one shared daemon thread. That task nulls the
 * value only if no later remember call has happened since. get reads the volatile field without
 * locking, so it can return null once the delay has passed.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class ExpiringSupplier<T> implements Supplier<T> {

    private static final ScheduledExecutorService EXPIRATOR =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

    @Nullable
    private volatile T value;

    @Nullable
    private volatile ScheduledFuture<?> expire;

    /**
     * Guarded by this object's monitor. Each remember increments it, so a clearing task scheduled
     * for an older value sees a different number and leaves the newer value alone.
     */
    private int generation;

    private ExpiringSupplier(Supplier<T> provider, long delay, TimeUnit unit) {
        remember(provider, delay, unit);
    }

    public final void remember(Supplier<T> provider, long delay, TimeUnit unit) {
        remember(provider.get(), delay, unit);
    }

    public final synchronized void remember(@Nullable T value, long delay, TimeUnit unit) {
        cancelExpiration();
        generation++;
        this.value = value;
        setupExpire(delay, unit);
    }

    private void setupExpire(long delay, TimeUnit unit) {
        // A delay below 1, such as the -1 that empty passes, clears the value at once instead of
        // scheduling a task.
        if (delay < 1) {
            value = null;
            expire = null;
            return;
        }
        final int gen = generation;
        // A null value schedules nothing, since there is nothing to clear.
        expire = value == null ? null :
                EXPIRATOR.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ExpiringSupplier.this) {
                            if (gen == generation) {
                                expire = null;
                                value = null;
                            }
                        }
                    }
                }, delay, unit);
    }

    private void cancelExpiration() {
        ScheduledFuture<?> ex = expire;
        if (ex != null) {
            // cancel(false) does not stop a task that is already running; the generation check
            // inside the task covers that case.
            ex.cancel(false);
        }
    }

    public static <T> ExpiringSupplier<T> empty() {
        return rememberValue(null, -1, TimeUnit.MILLISECONDS);
    }

    public static <T> ExpiringSupplier<T> rememberValue(@Nullable T value, long delay, TimeUnit unit) {
        return rememberProvidedValue(Suppliers.ofInstance(value), delay, unit);
    }

    public static <T> ExpiringSupplier<T> rememberProvidedValue(Supplier<T> provider, long delay, TimeUnit unit) {
        return new ExpiringSupplier<T>(provider, delay, unit);
    }

    @CheckForNull
    @Override
    public T get() {
        return value;
    }
}
