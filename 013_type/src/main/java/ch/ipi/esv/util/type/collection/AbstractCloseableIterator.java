/*
 * Base for Guava-style closeable iterators. close() ends the iteration and runs the doClose hook.
 * Any failure goes to doHandleCloseException, which by default rethrows runtime exceptions and
 * errors unchanged and wraps everything else.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;

/**
 * Closes when explicitely closed after iteration has ended.
 * 
 */
public abstract class AbstractCloseableIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {

    @Override
    public final synchronized void close() {
        try {
            // Marks the iterator done first, so hasNext reports false afterwards even if doClose
            // fails.
            endOfData();
            doClose();
        } catch(Throwable t) {
            doHandleCloseException(t);
        }
    }
    
    /**
     * Closes the iterator.
     */
    protected void doClose() throws Exception {
        // does nothing
    }
    
    /**
     * Default exception handler.
     */
    protected void doHandleCloseException(Throwable e) {
        Throwables.propagateIfPossible(e);
        throw new RuntimeException("closing iterator failed", e);
    }
    
}
