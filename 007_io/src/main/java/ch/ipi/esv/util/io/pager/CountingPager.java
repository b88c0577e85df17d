/*
 * Adds a total item count, as a long, to Pager.
 */
package ch.ipi.esv.util.io.pager;

public interface CountingPager<T> extends Pager<T> {

	long getCount();

}
