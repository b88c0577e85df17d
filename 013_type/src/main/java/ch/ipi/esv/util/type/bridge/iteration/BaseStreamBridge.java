package ch.ipi.esv.util.type.bridge.iteration;

import ch.ipi.esv.util.type.WithCloseHandlers;

import java.util.Iterator;

/**
 * Base interface for stream bridges: iterable, splittable and closeable with close handlers
 */
public interface BaseStreamBridge<T, S extends BaseStreamBridge<T, S>>
	extends AutoCloseable, WithCloseHandlers<S>, Splitrable<T> {

	/**
	 * Returns an iterator for the elements of this stream.
	 */
	Iterator<T> iterator();

	/**
	 * Redeclared without a throws clause, so callers need not catch Exception from AutoCloseable.
	 */
	@Override void close();
}
