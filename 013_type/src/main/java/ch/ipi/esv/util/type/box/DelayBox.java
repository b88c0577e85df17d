/*
 * Box that computes its value from a Supplier on the first get and reuses it afterwards; it
 * reports itself as always done and never cancels. On serialization it replaces itself with a
 * ValueBox holding the computed value or the failure. As a result, the transient supplier is never
 * written.
 */
package ch.ipi.esv.util.type.box;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class DelayBox<T> implements Box<T> {
    private static final long serialVersionUID = -1141657737L;

    private final transient Supplier<T> provider;

    private DelayBox(final Supplier<T> provider) {
        // Suppliers.memoize keeps the first successful result; if the supplier throws, the next
        // get calls it again.
        this.provider = Suppliers.memoize(provider);
    }

    public static <T> DelayBox<T> with(final Supplier<T> provider) {
        return new DelayBox<>(provider);
    }

    protected Object writeReplace() {
        try {
            // Forces the computation here; a result that is not Serializable fails this cast with
            // ClassCastException.
            final Serializable value = (Serializable) get();
            return Boxes.wrapValue(value);
        } catch (ExecutionException e) {
            return Boxes.wrapException(e.getCause());
        }
    }

    protected Object readResolve() {
        throw new AssertionError("not possible if #writeReplace is working");
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public T get() throws ExecutionException {
        try {
            return this.provider.get();
        } catch (RuntimeException e) {
            throw new ExecutionException(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
