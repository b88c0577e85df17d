/*
 * Joins Future and Serializable in one contract, so a pending or computed result can be stored in
 * serialized objects. Both get variants are redeclared as possibly returning null, which callers
 * must check.
 */
package ch.ipi.esv.util.type.box;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;

/**
 * A serializable {@link Future}.
 */
public interface Box<T> extends Future<T>, Serializable {
    @Override @CheckForNull T get() throws InterruptedException, ExecutionException;
    @Override @CheckForNull T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
