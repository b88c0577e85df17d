package ch.ipi.esv.util.io.pager;

import java.io.Closeable;

/**
 * Writes items onto pages, starting a fresh page when the current one is full.
 */
public interface Pager<T> extends Closeable {

	/**
	 * Writes the item, on a new page if it does not fit on the current one.
	 */
	void put(T item);

	/**
	 * Writes the item only if it fits on the current page.
	 * 
	 * @return {@code true} if the item was written
	 */
	boolean putIfFit(T item);

	/**
	 * Closes the current page and starts the next one.
	 */
	void newPage();

}
