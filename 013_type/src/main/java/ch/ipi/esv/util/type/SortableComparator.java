/*
 * Orders Sortable objects by ascending sort order, treating a null object or a null sort order as
 * Integer.MIN_VALUE, so these sort first; SortOrderUtil.sort uses the shared INSTANCE.
 */
package ch.ipi.esv.util.type;

import com.google.common.collect.Ordering;

import java.io.Serializable;

public class SortableComparator extends Ordering<Sortable> implements Serializable {

	public static final SortableComparator INSTANCE = new SortableComparator();

	private static final long serialVersionUID = 1759887478L;

	private static final Integer NULL_ORDER = Integer.MIN_VALUE;

	@Override
	public int compare(final Sortable sortable1, final Sortable sortable2) {
		Integer sortOrder1 = sortable1 == null ? NULL_ORDER : sortable1.getSortOrder();
		Integer sortOrder2 = sortable2 == null ? NULL_ORDER : sortable2.getSortOrder();
		// Both kinds of null map to the same lowest value, so they compare equal.
		if (sortOrder1 == null) {
			sortOrder1 = NULL_ORDER;
		}
		if (sortOrder2 == null) {
			sortOrder2 = NULL_ORDER;
		}

		return sortOrder1.compareTo(sortOrder2);
	}
}
