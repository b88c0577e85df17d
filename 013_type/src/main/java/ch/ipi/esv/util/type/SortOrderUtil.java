package ch.ipi.esv.util.type;

import ch.ipi.esv.util.global.database.constants.SortConstants;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class SortOrderUtil {
	private SortOrderUtil() {
		// util class
	}

	/**
	 * Note: Reorder the sortable objects in given ordered list starting with 0.
	 * @param sortableObjects ordered sortable objects list
	 */
	public static void setSortOrder(@Nullable final List<? extends Sortable> sortableObjects) {
		// A null list is ignored. Orders are 0, 1, 2 and so on, in iteration order.
		if (sortableObjects != null) {
			int i = 0;

			for (final Sortable sortableObject : sortableObjects) {
				sortableObject.setSortOrder(i);
				// When this throws, the elements already visited keep their new orders.
				if (++i > SortConstants.MAXIMUM) {
					throw new IllegalStateException("Sort order maximum 99999999 exceeded!");
				}
			}
		}
	}

	/**
	 * Sorts in place and returns the same list. A null or empty list is returned unchanged.
	 */
	public static <S extends Sortable> List<S> sort(@Nullable final List<S> sortableObjects) {
		if (sortableObjects != null && !sortableObjects.isEmpty()) {
			Collections.sort(sortableObjects, SortableComparator.INSTANCE);
		}
		return sortableObjects;
	}
}
