package ch.ipi.esv.util.time.comparator;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.time.TimeUtil;
import ch.ipi.esv.util.type.enums.FieldEnum;

import java.io.Serializable;
import java.util.Comparator;

/**
 * <p>
 * The {@code ChronologicalComparator} compares objects by their time value in milliseconds, taken either from the objects themselves or from a named field of
 * them. Optionally, reverse ordering can be enabled.
 * </p>
 */
public class ChronologicalComparator implements Comparator<Object>, Serializable {

	/**
	 * Explicit serial version UID.
	 */
	private static final long serialVersionUID = 1701523091L;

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
	 * Name of the field whose value is compared.
	 * </p>
	 * <p>
	 * If name of the field to compare is not set, comparison is performed directly on the provided objects.
	 * </p>
	 */
	private String fieldName;

	/**
	 * <p>
	 * Initialize a comparator for non-reverse ordered sets.
	 * </p>
	 * <p>
	 * (Instances placed in place with least time values will appear first.)
	 * </p>
	 */
	public ChronologicalComparator() {
		this(false);
	}

	/**
	 * <p>
	 * Initialize a comparator for non-reverse ordered sets and set field name for extraction of it's value.
	 * </p>
	 * <p>
	 * (Instances placed in place with least time values will appear first.)
	 * </p>
	 * 
	 * @param fieldName
	 *            Name of the field of instances to be compared to obtain it's value.
	 */
	public ChronologicalComparator(final String fieldName) {
		this(fieldName, false);
	}

	/**
	 * <p>
	 * Initialize a comparator for non-reverse ordered sets and set field name for extraction of it's value.
	 * </p>
	 * <p>
	 * (Instances placed in place with least time values will appear first.)
	 * </p>
	 * 
	 * @param field
	 *            Field of instances to be compared to obtain it's value.
	 */
	public ChronologicalComparator(final FieldEnum field) {
		this(field, false);
	}

	/**
	 * <p>
	 * Initialize a comparator for set sorting.
	 * </p>
	 * <p>
	 * No field name is set, means, the contained instances of {@link Object} are compared directly.
	 * </p>
	 * <p>
	 * <code>reverse == false</code> will deliver instances with least time values first.
	 * </p>
	 * 
	 * @param reverse
	 *            {@code true} means switch results (last elements will appear first), {@code false} means set direct order.
	 */
	public ChronologicalComparator(final boolean reverse) {
		super();
		this.reverse = reverse;
	}

	/**
	 * <p>
	 * Initialize a comparator for set sorting and set field name for extraction of it's value.
	 * </p>
	 * 
	 * @param fieldName
	 *            Field of instances to be compared to obtain it's value.
	 * @param reverse
	 *            {@code true} means switch results (last elements will appear first), {@code false} means set direct order.
	 */
	public ChronologicalComparator(final String fieldName, final boolean reverse) {
		// The delegating call must come first, so the field name can only be assigned after it.
		this(reverse);
		this.fieldName = fieldName;
	}

	/**
	 * <p>
	 * Initialize a comparator for set sorting and set field name for extraction of it's value.
	 * </p>
	 * 
	 * @param field
	 *            Field of instances to be compared to obtain it's value.
	 * @param reverse
	 *            {@code true} means switch results (last elements will appear first), {@code false} means set direct order.
	 */
	public ChronologicalComparator(final FieldEnum field, final boolean reverse) {
		this(reverse);
		// field must not be null. Its name replaces direct comparison of the objects.
		this.fieldName = field.getFieldName();
	}

	/**
	 * Compare the two supplied objects.
	 * 
	 * @param o1
	 *            First object with containing values to compare.
	 * @param o2
	 *            Second object with containing values to compare.
	 * @return Compare result in means of {@link Comparator#compare(Object, Object)}.
	 */
	@Override
	public int compare(final Object o1, final Object o2) {
		// Both values must come back non-null, because compareTo below throws NullPointerException
		// when either one is null.
		Long milliseconds1 = null;
		Long milliseconds2 = null;
		// Without a field name each object itself is converted to milliseconds. A null name passed
		// to the String constructor also leads here.
		if (fieldName == null) {
			milliseconds1 = TimeUtil.getMilliseconds(o1);
			milliseconds2 = TimeUtil.getMilliseconds(o2);
		} else {
			// With a field name, the named field's value is read from each object, and that value
			// is converted to milliseconds.
			milliseconds1 = TimeUtil.getMilliseconds(FieldGetter.getFieldWithGetter(o1, fieldName, true));
			milliseconds2 = TimeUtil.getMilliseconds(FieldGetter.getFieldWithGetter(o2, fieldName, true));
		}
		/*
		 * Return compare result...
		 */
		if (reverse) {
			// Swapping the operands reverses the order while equal times still give 0. Example: o1
			// at 1000 ms and o2 at 2000 ms give a positive result here and a negative one below.
			return milliseconds2.compareTo(milliseconds1);
		} else {
			return milliseconds1.compareTo(milliseconds2);
		}
	}
}
