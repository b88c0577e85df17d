package ch.ipi.esv.util.type.enums;

import ch.ipi.esv.util.type.NullObject;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * A special {@link ValueBasedEnum} allowing {@code null}s.
 * 
 * @param <T> the type of the value.
 */
public interface NullableValueBasedEnum<T> extends ValueBasedEnum<T>, NullObject {

	/**
	 * Returns a special {@link NullableValueBasedEnum} with a {@code null} value.
	 * 
	 * @return the {@link NullableValueBasedEnum} with a {@code null} value.
	 */
	NullableValueBasedEnum<T> getNullInstance();
	
	/**
	 * Unlike other value-based enums, null here marks the null instance rather than an error.
	 */
	@CheckForNull
	@Override
	T getValue();

	/**
	 * EnumHelper.valueToEnum maps null or empty values to getNullInstance().
	 */
	@Override
	NullableValueBasedEnum<T> valueToEnum(@Nullable T value);
}
