package ch.ipi.esv.util.type.enums;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@link InformationValueType}s.
 * <p>
 * The {@link Class} is embedded within the {@link Enum} so that the source can never become inconsistent.
 * </p>
 * 
 */
public enum InformationValueType implements ValueBasedEnum<Class<?>> {

	/** Enum class field. */
    BOOLEAN(Boolean.class),
	/** Enum class field. */
    FLOAT(Float.class),
	/** Enum class field. */
    INTEGER(Integer.class),
	/** Enum class field. */
    CHARACTER(Character.class),
	/** Enum class field. */
    STRING(String.class);

	/** The class. */
	private Class<?> clazz;

	/**
	 * Constructor.
	 * 
	 * @param theClass the class.
	 */
	private InformationValueType(final Class<?> theClass) {
		this.clazz = theClass;
	}

	@Override
	public Class<?> getValue() {
		return this.clazz;
	}
	
	/**
	 * Returns the name of the class associated with this information value type.
	 * 
	 * @return the name of the class associated with this information value type.
	 */
	@Nonnull
	public String getClassName() {
		// For example, INTEGER gives "java.lang.Integer".
		return this.clazz.getName();
	}

	/**
	 * Returns the class names of all {@link InformationValueType}s as comma separated list.
	 * 
	 * @return the class names as comma separated list.
	 */
	@Nonnull
	public static String getClassNames() {
		final List<String> classNames = new ArrayList<String>();
		for (final InformationValueType informationValueType : InformationValueType.values()) {
			classNames.add(informationValueType.getClassName());
		}
		// The names come in declaration order: "java.lang.Boolean, java.lang.Float,
		// java.lang.Integer, java.lang.Character, java.lang.String".
		return StringUtils.join(classNames, ", ");
	}
	
	@Override
	public InformationValueType valueToEnum(final Class<?> clazzValue) {
		// This matches by Class equality, so subclasses or unlisted classes throw
		// IllegalArgumentException, and null returns null.
		return EnumHelper.valueToEnum(this, clazzValue);
	}

	/**
	 * Convenience method to transform an enum String into to the enum instance.
	 * 
	 * @param className the enum class name.
	 * @return the enum instance.
	 * @throws IllegalArgumentException If the given className can't be instantiated as {@link Class}.
	 */
	@CheckForNull
	public InformationValueType valueToEnum(@Nullable final String className) {
		// The name must be fully qualified, e.g. "java.lang.Integer", not "Integer". An unknown
		// name, including "", ends in IllegalArgumentException.
		if (className == null) {
			return null;
		}
		try {
			return valueToEnum(Class.forName(className));
		} catch (final ClassNotFoundException e) {
			throw new IllegalArgumentException("Can't instantiate class " + className, e);
		}
	}

	/**
	 * Converts the given {@link String} representation of the information value into an instance.
	 * 
	 * @param informationValue the information value to convert.
	 * @return the information value as instance.
	 */
	@CheckForNull
	public Object stringToInformationValue(@Nullable final String informationValue) {
		if (informationValue == null) {
			return null;
		}
		
		// A new constant needs a branch here and in informationValueToString, or it fails with
		// "Unknown type".
		if (this.equals(BOOLEAN)) {
			return toBoolean(informationValue);
		} else if (this.equals(FLOAT)) {
			return toFloat(informationValue);
		} else if (this.equals(INTEGER)) {
			return toInteger(informationValue);
		} else if (this.equals(CHARACTER)) {
			return toCharacter(informationValue);
		} else if (this.equals(STRING)) {
			return toString(informationValue);
		} else {
			throw new IllegalArgumentException("Unknown type " + this);
		}
	}

	/**
	 * Converts the given information as {@link String}.
	 * 
	 * @param informationValue the information to convert.
	 * @return the information value as {@link String}.
	 */
	@CheckForNull
	public String informationValueToString(@Nullable final Object informationValue) {
		if (informationValue == null) {
			return null;
		}
		
		if (this.equals(BOOLEAN)) {
			if (informationValue instanceof Boolean) {
				// The exact wrapper type is required here, so a Double is rejected for FLOAT and a
				// Long for INTEGER.
				return ((Boolean)informationValue).toString();
			}
			throw new IllegalArgumentException("Information value should be Boolean, but is " + informationValue.getClass().getName());
		} else if (this.equals(FLOAT)) {
			if (informationValue instanceof Float) {
				return ((Float)informationValue).toString();
			}
			throw new IllegalArgumentException("Information value should be Float, but is " + informationValue.getClass().getName());
		} else if (this.equals(INTEGER)) {
			if (informationValue instanceof Integer) {
				return ((Integer)informationValue).toString();
			}
			throw new IllegalArgumentException("Information value should be Integer, but is " + informationValue.getClass().getName());
		} else if (this.equals(CHARACTER)) {
			if (informationValue instanceof Character) {
				return ((Character)informationValue).toString();
			}
			throw new IllegalArgumentException("Information value should be Character, but is " + informationValue.getClass().getName());
		} else if (this.equals(STRING)) {
			if (informationValue instanceof String) {
				return (String)informationValue;
			}
			throw new IllegalArgumentException("Information value should be String, but is " + informationValue.getClass().getName());
		} else {
			throw new IllegalArgumentException("Unknown type " + this);
		}
	}

	/**
	 * Converts the given boolean {@link String} representation into a {@link Boolean} instance (case-insensitive).
	 * 
	 * @param informationValue the boolean {@link String} representation to convert.
	 * @return the {@link Boolean} instance for the given {@link String} or {@code null}.
	 * @throws IllegalArgumentException if the given boolean {@link String} representation is neither "true" nor "false".
	 */
	@CheckForNull
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "bad practice indeed")
	public static Boolean toBoolean(@Nullable final String informationValue) {
		if (informationValue == null) {
			return null;
		}
		// Only "true" or "false", in any case, pass. Inputs such as "yes", "1" or " true" throw,
		// where Boolean.valueOf would quietly return false.
		if (informationValue.equalsIgnoreCase(Boolean.TRUE.toString())
			|| informationValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
			return Boolean.valueOf(informationValue);
		}
		throw new IllegalArgumentException("Invalid boolean " + informationValue);
	}

	/**
	 * Converts the given integer {@link String} representation into a {@link Integer} instance.
	 * 
	 * @param informationValue the integer {@link String} representation to convert.
	 * @return the {@link Integer} instance for the given {@link String} or {@code null}.
	 */
	@CheckForNull
	public static Integer toInteger(@Nullable final String informationValue) {
		if (informationValue == null) {
			return null;
		}
		// NumberFormatException, an IllegalArgumentException, is thrown for input like "1.5" or
		// "2147483648".
		return Integer.parseInt(informationValue);
	}

	/**
	 * Converts the given float {@link String} representation into a {@link Float} instance.
	 * 
	 * @param informationValue the float {@link String} representation to convert.
	 * @return the {@link Float} instance for the given {@link String} or {@code null}.
	 */
	@CheckForNull
	public static Float toFloat(@Nullable final String informationValue) {
		if (informationValue == null) {
			return null;
		}
		// Float.valueOf trims whitespace and also accepts forms such as "NaN", "Infinity", "1e3"
		// or "2f".
		return Float.valueOf(informationValue);
	}

	/**
	 * Converts the given character {@link String} representation into a {@link Character} instance.
	 * 
	 * @param informationValue the character {@link String} representation to convert.
	 * @return the {@link Character} instance for the given {@link String} or {@code null}.
	 * @throws IllegalArgumentException if the given character {@link String} doesn't contain exactly one character.
	 */
	@CheckForNull
	public static Character toCharacter(@Nullable final String informationValue) {
		if (informationValue == null) {
			return null;
		}
		// A character outside the BMP has length 2 and is rejected.
		if (informationValue.length() != 1) {
			throw new IllegalArgumentException("Valid character String must have exactly one character, but contains " + informationValue);
		}
		return Character.valueOf(informationValue.charAt(0));
	}

	/**
	 * Converts the given {@link String} representation into a {@link String} instance.
	 * 
	 * @param informationValue the {@link String} representation to convert.
	 * @return the {@link String} instance for the given {@link String} or {@code null}.
	 */
	@CheckForNull
	public static String toString(final String informationValue) {
		// The input is returned unchanged, including null.
		return informationValue;
	}
}
