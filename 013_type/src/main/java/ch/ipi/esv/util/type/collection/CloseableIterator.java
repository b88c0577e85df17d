/*
 * Iterator usable in try-with-resources, with close redeclared without a checked exception.
 */
package ch.ipi.esv.util.type.collection;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
    @Override
    public void close();
}
