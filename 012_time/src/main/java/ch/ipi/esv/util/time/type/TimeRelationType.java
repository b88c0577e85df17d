package ch.ipi.esv.util.time.type;

/**
 * This enumeration marks which type of time conformance given time-based-entities or objects have - means: has one time lapse the same starting date? Are they overlapping or not? Etc...
 */
public enum TimeRelationType {
	/**
	 * Indicates that the first {@link Interval} fully matches the second.
	 */
	EQUALS(true),

	/**
	 * Indicates that the first {@link Interval} ends exactly when the second starts.
	 */
	MEETS_START(false),

	/**
	 * Indicates that the end of the second {@link Interval} matches the start of the first.
	 */
	MEETS_END(false),

	/**
	 * Indicates that the first {@link Interval} starts after the second ends.
	 */
	BEFORE(false),

	/**
	 * Indicates that the first {@link Interval} ends before the second starts.
	 */
	AFTER(false),

	/**
	 * Indicates that the first {@link Interval} is completely contained by the second.
	 */
	DURING(true),

	/**
	 * Indicates that the first {@link Interval} overlaps the start of the second.
	 */
	OVERLAPS_START(true),

	/**
	 * Indicates that the first {@link Interval} overlaps the end of the second.
	 */
	OVERLAPS_END(true),

	/**
	 * Indicates that the first {@link Interval} finishes withing the second, means with the identical end date but a start date later than the second one.
	 */
	FINISHES(true),

	/**
	 * Indicates that the first {@link Interval} starts within the second, means with the identical start date but an end date prior to the second one.
	 */
	STARTS(true);

	/**
	 * Differenciate {@link TimeRelationType}s regarding wether they do overlap another Interval or not.
	 */
	private boolean overlapping;

	/**
	 * Create a new enumeration list for marking time relations between given timestamps/{@link Interval}s.
	 * 
	 * @param overlapping
	 *            {@code true} if the time constellation means an overlap of one, {@code false} otherwise.
	 */
	private TimeRelationType(final boolean overlapping) {
		// The flag is fixed per constant. MEETS_START, MEETS_END, BEFORE and AFTER are false
		// because those intervals only touch or stay apart. All relations that share some time
		// span are true.
		this.overlapping = overlapping;
	}

	/**
	 * If the time constellation means an overlap of one time-based object to another or not, this flag addresses an information to find out wether a checked relation overlaps or not.
	 * 
	 * @return {@code true} If the time constellation means an overlap of one, means has the same or corresponding start and/or end times at the same time, {@code false} if none of such horizontally parallel start or end times exist.
	 */
	public boolean isOverlapping() {
		// Only the constructor assigns this flag, so each constant always reports the same value.
		// Callers can use it to tell overlapping relations from touching or separate ones.
		return overlapping;
	}
}
