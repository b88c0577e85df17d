package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.annotation.Excludes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * equals and hashCode compare non-transient fields by reflection up to
 * getEqualityReflectionRecursionStop, skipping the names from Excludes. toString shares that stop,
 * so the printed fields match the compared ones.
 */
public abstract class ReflectiveEqualityObject extends PrettyPrintObject {
	/**
	 * Force skipping inspection of transient fields.
	 */
	private static final boolean TEST_TRANSIENTS = false;

	/**
	 * HashCodeBuilder requires both the initial value and the multiplier to be odd. An even value
	 * makes it throw IllegalArgumentException.
	 */
	private static final int HASH_INITIAL = 17;

	private static final int HASH_MULTIPLIER = 37;

	/**
	 * Reflection equality object.
	 * <p>
	 * Plain old reflection equality and hashcode object.
	 */
	protected ReflectiveEqualityObject() {
		// nothing to do
	}

	protected Class<?> getEqualityReflectionRecursionStop() {
		return ReflectiveEqualityObject.class;
	}

	@Override
	protected Class<?> getToStringReflectionRecursionStop() {
		// Keeps the printed fields aligned with the fields equals compares.
		return getEqualityReflectionRecursionStop();
	}

	@Nonnull
	private String[] getExcludedFields() {
		return Excludes.getSkippedEqualityFieldNames(getClass());
	}

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_UNUSUAL", justification = "This is ok, the EqualsBuilder is used.")
	public boolean equals(final Object object) {
		final String[] excludedFields = getExcludedFields();
		// An empty exclusion array is passed as null, which means no exclusions.
		return EqualsBuilder.reflectionEquals(this, object, TEST_TRANSIENTS, getEqualityReflectionRecursionStop(),
				excludedFields.length > 0 ? excludedFields : null);
	}

	/**
	 * Determines whether another object is reflectively equal to this object ignoring additional excluded fields.
	 *
	 * @param object
	 *          the reference object with which to compare
	 * @param additionalExcludedFields
	 *          additional field names to be excluded
	 * @see #equals(Object)
	 */
	public boolean equals(final Object object, final String... additionalExcludedFields) {
		// With no extras this defers to equals(Object), so both paths agree.
		if (additionalExcludedFields.length == 0) {
			return equals(object);
		}

		String[] excludedFields = getExcludedFields();
		// Merges annotated exclusions with the extras. Example: {"version"} plus {"uuid"} gives
		// {"version", "uuid"}.
		excludedFields = excludedFields.length == 0 ? additionalExcludedFields : ArrayUtils.addAll(getExcludedFields(),
				additionalExcludedFields);
		return EqualsBuilder.reflectionEquals(this, object, TEST_TRANSIENTS, getEqualityReflectionRecursionStop(),
				excludedFields);
	}

	/**
	 * Checks if object is equal to this object reflectively excluding uuid fields
	 *
	 * @see #equals(Object)
	 */
	public boolean equalsWithoutUUID(final Object object) {
		// Pair with hashCodeWithoutUUID so that objects equal here also hash equally.
		return equals(object, UniversallyUnique.UUID_FIELD_NAME);
	}

	@Override
	public int hashCode() {
		final String[] excludedFields = getExcludedFields();
		final Class equalityReflectionRecursionStop = getEqualityReflectionRecursionStop();

		// Must use the same exclusions and stop class as equals, or equal objects could hash
		// differently.
		return HashCodeBuilder.reflectionHashCode(HASH_INITIAL, HASH_MULTIPLIER, this,
				TEST_TRANSIENTS, equalityReflectionRecursionStop, excludedFields.length > 0 ? excludedFields : null);
	}

	/**
	 * Returns a hash code value for this object excluding the specified fields
	 *
	 * @param additionalExcludedFields
	 *          additional field names to be excluded
	 * @see #hashCode()
	 */
	public int hashCode(final String... additionalExcludedFields) {
		if (additionalExcludedFields.length == 0) {
			return hashCode();
		}

		String[] excludedFields = getExcludedFields();
		excludedFields = excludedFields.length == 0 ? additionalExcludedFields : ArrayUtils.addAll(getExcludedFields(),
				additionalExcludedFields);
		final Class equalityReflectionRecursionStop = getEqualityReflectionRecursionStop();

		return HashCodeBuilder.reflectionHashCode(HASH_INITIAL, HASH_MULTIPLIER, this,
				TEST_TRANSIENTS, equalityReflectionRecursionStop, excludedFields);
	}

	/**
	 * Returns a hash code value for this object excluding uuid fields.
	 *
	 * @see #hashCode()
	 */
	public int hashCodeWithoutUUID() {
		return hashCode(UniversallyUnique.UUID_FIELD_NAME);
	}

	/**
	 * Compares two pojo objects by equality.
	 *
	 * @see EqualsBuilder#reflectionEquals(Object, Object, boolean, Class, String[])
	 */
	public static boolean eq(@Nullable final Object lhs, @Nullable final Object rhs,
			@Nullable final Class<?> recursionStop) {
		// Exclusions come from the left-hand class only. A null lhs uses the exclusions for
		// Object.
		final String[] excludedFields = Excludes.getSkippedEqualityFieldNames(lhs == null ? Object.class
				: lhs.getClass());
		return EqualsBuilder.reflectionEquals(lhs, rhs, TEST_TRANSIENTS, recursionStop,
				excludedFields.length > 0 ? excludedFields : null);
	}

	/**
	 * Returns a hash code value for a pojo object.
	 *
	 * @param <T>
	 *          type of provided object to be pojo hashed
	 * @param object
	 *          object to be hashed
	 * @param recursionStop
	 *          <tt>Class</tt> that is a superclass of this <tt>object</tt>, or <tt>null</tt>
	 * @return the hash code
	 * @see HashCodeBuilder#reflectionHashCode(int, int, Object, boolean, Class, String...)
	 */
	public static <T> int hash(final T object, @Nullable final Class<T> recursionStop) {
		// object must be non-null because its class supplies the exclusions.
		final String[] excludedFields = Excludes.getSkippedEqualityFieldNames(object.getClass());
		return HashCodeBuilder.reflectionHashCode(HASH_INITIAL, HASH_MULTIPLIER, object,
				TEST_TRANSIENTS, recursionStop, excludedFields.length > 0 ? excludedFields : null);
	}
}
