package ch.ipi.esv.util.time.comparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.joda.time.DateMidnight;

/**
 * <p>
 * A {@link Comparator} for {@link Date}s based on {@link DateMidnight}, comparing only dates (means: containing objects must be for the same day to be shown as identical).
 * </p>
 */
public class DateOnlyComparator implements Comparator<Date>, Serializable {

	/**
	 * Explicit serial version UID.
	 */
	private static final long serialVersionUID = 1204764193L;

	/**
	 * <p>
	 * Set to
	 * </p>
	 * <p>
	 * {@code true} to switch list order reverse.
	 * </p>
	 * <p>
	 * {@code false} for direct order.
	 */
	private boolean reverse;

	/**
	 * <p>
	 * Initialize a comparator for non-reverse ordered sets.
	 * </p>
	 */
	public DateOnlyComparator() {
		this(false);
	}

	/**
	 * Initialize a comparator for set sorting.
	 * 
	 * @param reverse
	 *            {@code true} means switch results (last elements will appear first), {@code false} means set direct order.
	 */
	public DateOnlyComparator(final boolean reverse) {
		super();
		this.reverse = reverse;
	}

	/**
	 * Compare the two supplied objects.
	 * 
	 * @param date1
	 *            First object with containing values to compare.
	 * @param date2
	 *            Second object with containing values to compare.
	 * @return Compare result in means of {@link Comparator#compare(Object, Object)}.
	 */
	@Override
	public int compare(final Date date1, final Date date2) {
		// Each date is cut to midnight in the JVM default time zone, so times on the same local
		// day compare as 0 (for example 09:00 and 23:30). The result depends on that zone.
		final DateMidnight dt1 = new DateMidnight(date1.getTime());
		final DateMidnight dt2 = new DateMidnight(date2.getTime());
		/*
		 * Return compare result...
		 */
		if (reverse) {
			// Because same-day dates compare as 0, a sorted set using this comparator keeps only
			// one date per day.
			return dt2.compareTo(dt1);
		} else {
			return dt1.compareTo(dt2);
		}
	}

}
