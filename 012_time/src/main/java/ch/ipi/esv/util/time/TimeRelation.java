package ch.ipi.esv.util.time;

import ch.ipi.esv.util.time.type.TimeRelationType;
import ch.ipi.esv.util.type.Formatted;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.Interval;

/**
 * Represents a relation between two Intervals or between an Interval
 * and itself.
 * <p>Stores two Intervals and the calculated {@link
 * TimeRelationType} and provides access to both and to the interval
 * representing a TimeRelationType (sharing the same start or end with
 * an another interval).</p>
 * 
 */
public class TimeRelation implements Serializable, Formatted {

//////////////////////////////////////////// instance fields

	private static final long serialVersionUID = -603513257;

	private final Interval firstInterval, secondInterval;
	private final TimeRelationType relationType;
	@CheckForNull
	private final Interval relationInterval;

//////////////////////////////////////////// constructors

	/**
	 * Creates a {@link TimeRelation} for two Intervals.
	 * <strong>Note:</strong> If the relation type is {@link TimeRelationType#EQUALS}, the relationInterval will be null!
	 * @param firstInterval first interval
	 * @param secondInterval second interval
	 * @param relationType {@link TimeRelationType}
	 */
	public TimeRelation(Interval firstInterval, Interval secondInterval, TimeRelationType relationType) {
		this.firstInterval = firstInterval;
		this.secondInterval = secondInterval;
		this.relationType = relationType;

		// The type is stored as given and not checked against the intervals. A type that does not
		// fit them can make new Interval throw IllegalArgumentException when its end lies before
		// its start. A null type fails here with NullPointerException.
		switch (relationType) {
			case EQUALS:
				relationInterval = null;
				break;
			case AFTER:
				// This is the gap between the end of the first interval and the start of the later
				// second one.
				relationInterval = new Interval(firstInterval.getEnd(), secondInterval.getStart());
				break;
			case BEFORE:
				// This is the gap between the end of the second interval and the start of the
				// later first one.
				relationInterval = new Interval(secondInterval.getEnd(), firstInterval.getStart());
				break;
			case DURING:
				// Nesting is strict, so the interval that starts later is the inner one.
				if (firstInterval.getStart().isAfter(secondInterval.getStart())) {
					relationInterval = firstInterval;
				} else {
					relationInterval = secondInterval;
				}
				break;
			case STARTS:
				// This is the tail of the longer interval past the shorter one's end. With
				// intervals 10-20 and 10-15 it gives 15-20.
				if (firstInterval.getEnd().isAfter(secondInterval.getEnd())) {
					relationInterval = new Interval(secondInterval.getEnd(), firstInterval.getEnd());
				} else {
					relationInterval = new Interval(firstInterval.getEnd(), secondInterval.getEnd());
				}
				break;
			case FINISHES:
				// The first interval starts earlier and both share an end, so this is the part
				// before the second begins.
				relationInterval = new Interval(firstInterval.getStart(), secondInterval.getStart());
				break;
			case MEETS_START:
				relationInterval = secondInterval;
				break;
			case MEETS_END:
				relationInterval = firstInterval;
				break;
			case OVERLAPS_START:
				// This is the overlap, from the later start to the earlier end.
				relationInterval = new Interval(firstInterval.getStart(), secondInterval.getEnd());
				break;
			case OVERLAPS_END:
				relationInterval = new Interval(secondInterval.getStart(), firstInterval.getEnd());
				break;
			default:
				//never reached
				throw new IllegalArgumentException("Unknown relation type " + relationType);
		}
	}

//////////////////////////////////////////// get methods

	/**
	 * Returns the first Interval.
	 * @return Interval.
	 */
	public Interval getFirstInterval() {
		return firstInterval;
	}

	/**
	 * Returns the second Interval.
	 * @return Interval
	 */
	public Interval getSecondInterval() {
		return secondInterval;
	}

	/**
	 * Returns the the calculated {@link TimeRelationType}.
	 * @return {@link TimeRelationType}
	 */
	public TimeRelationType getRelationType() {
		return relationType;
	}

	/**
	 * Returns the Interval, which represents a TimeRelationType in a
	 * unique way if one is possible.
	 * <p>This is not possible for an equal relation,
	 * as both intervals are the same.</p>
	 * @return Interval, or null, if the relation type is
	 *         {@link TimeRelationType#EQUALS}
	 */
	@CheckForNull
	public Interval getRelationInterval() {
		return relationInterval;
	}

//////////////////////////////////////////// other methods

	/** {@inheritDoc} */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_UNUSUAL", justification = "This is ok, the EqualsBuilder is used.")
	public boolean equals(Object obj) {
		// Every non-static, non-transient field is compared by reflection, so hashCode must stay
		// reflective as well to keep the two consistent.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** {@inheritDoc} */
	@Override
	public String toFormattedString() {
		StringBuilder formatted = new StringBuilder();
		formatted.append("Intervals: ");
		formatted.append(DateUtil.toLongFormat(firstInterval));
		formatted.append(" / ");
		formatted.append(DateUtil.toLongFormat(secondInterval));
		formatted.append(", time relation '");
		formatted.append(this.relationType.toString());
		formatted.append("', relation interval: ");
		// The relation interval is null only for EQUALS.
		if (this.relationInterval == null) {
			formatted.append("none");
		} else {
			formatted.append(DateUtil.toLongFormat(this.relationInterval));
		}
		return formatted.toString();
	}
}
