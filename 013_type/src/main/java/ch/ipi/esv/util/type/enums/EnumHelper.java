package ch.ipi.esv.util.type.enums;

import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.FieldEnumSupplier;
import ch.ipi.esv.util.type.NullObject;
import ch.ipi.esv.util.type.language.Language;
import ch.ipi.esv.util.type.language.LanguageImpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * The helper for {@link Enum} structures.
 * 
 */
public class EnumHelper {

	/** The error message for multiple enum classes. */
	private static final String ERROR_MESSAGE_ENUM_CLASSES = "There must be a least one ValueBasedEnum type for the value %s";

	/** The error message for null value. */
	private static final String FOUND_NULL_VALUE_IN = "Found null value in ";

	/** The default error message for no value could be found. */
	private static final MessageFormat ERROR_MESSAGE = new MessageFormat("No enum of type {0} with value {1} found.");
	
	/** The error message for null value. */
	private static final String VALUE_MUST_NOT_BE_NULL = "The value must not be null";
	
	/** The error message for null enum value. */
	private static final String ENUM_MUST_NOT_BE_NULL = "The enum must not be null";
	
	/** The error message for null enum class value. */
	private static final String ENUM_CLASS_MUST_NOT_BE_NULL = "The enum class must not be null";
	
	/**
	 * Constructor.
	 * <p>
	 * Prevent instantiation.
	 * </p>
	 */
	private EnumHelper() {
		// nothing to do
	}

	/**
	 * Returns the {@link Language}-based enum from the given {@link Locale}.
	 * 
	 * @param enumClazz the {@link Class} of the enum.
	 * @param locale the locale to use.
	 * @return the {@link Language}-based enum from the given {@link Locale}.
	 * @param <E> the {@link LanguageEnum} type.
	 * @throws IllegalArgumentException if no correspondent {@link Language}-based enum can be found.
	 */
	@CheckForNull
	public static <E extends LanguageEnum> Language getLanguageValue(final Class<E> enumClazz, @Nullable final Locale locale)
			throws IllegalArgumentException {
		// A null locale is accepted only for NullObject enum classes. Otherwise the class is not
		// consulted, and the result is always a new LanguageImpl, not an enum constant.
		if (locale == null) {
			if (NullObject.class.isAssignableFrom(enumClazz)) {
				return null;
			}
			throw new IllegalArgumentException("Locale can't be null");
		}
		return new LanguageImpl(locale);
	}
	
	/**
	 * Returns the {@link Language}-based enum from the given {@link String}.
	 * 
	 * @param enumClazz the {@link Class} of the enum.
	 * @param isoLanguageCode the language iso code to use.
	 * @return the {@link Language}-based enum from the given {@link Locale}.
	 * @param <E> the {@link LanguageEnum} type.
	 * @throws IllegalArgumentException if no correspondent {@link Language}-based enum can be found.
	 */
	@CheckForNull
	public static <E extends LanguageEnum> Language getLanguageValue(final Class<E> enumClazz,
			@Nullable final String isoLanguageCode) throws IllegalArgumentException {
		// An empty code is treated like null.
		if (StringUtils.isEmpty(isoLanguageCode)) {
			if (NullObject.class.isAssignableFrom(enumClazz)) {
				return null;
			}
			throw new IllegalArgumentException("Language ISO code can't be null or empty");
		}
		return new LanguageImpl(isoLanguageCode);
	}
	
	/**
	 * Returns the ISO code of the given language-based {@link Enum}.
	 *
	 * @param languageEnum the language-based {@link Enum}.
	 * @return the ISO code of the given {@link Enum} or {@code null}.
	 * @throws IllegalStateException if no language can be derived from the given enum.
	 */
	@CheckForNull
	public static String getISOCode(@Nullable final LanguageEnum languageEnum) throws IllegalStateException {
		// getValue returns null for a null enum or a NullObject enum, and throws for any other
		// enum whose value is null.
		final Language language = getValue(languageEnum);
		return language == null ? null : language.getISOCode();
	}
	
	/**
	 * Return the locale belonging to the given language-based {@link Enum}.
	 *
	 * @param languageEnum the language-based {@link Enum}.
	 * @return the language of the given {@link Enum} or {@code null}.
	 * @throws IllegalStateException if no locale can be derived from the given enum.
	 */
	@CheckForNull
	public static Locale toLocale(@Nullable final LanguageEnum languageEnum) throws IllegalStateException {
		final Language language = getValue(languageEnum);
		return language == null ? null : language.toLocale();
	}
	
	/**
	 * Converts the given value to its enum (see {@link ValueBasedEnum#valueToEnum(Object)}).
	 * 
	 * @param valueBasedEnum the value based enum used to get the class type.
	 * @param value the value for which the enum instance should be found.
	 * @return the enum for the given value or {@code null}.
	 * @param <V> the enum type.
	 * @throws IllegalArgumentException if no enum can be found.
	 */
	@CheckForNull
	public static <V extends ValueBasedEnum<?>> V valueToEnum(final V valueBasedEnum, @Nullable final Object value)
			throws IllegalArgumentException {
		checkEnum(valueBasedEnum);
		// The declaring class is used so that constants with their own bodies still resolve to the
		// enum type and its constants.
		return valueToEnum(Casting.<Class<V>> cast(((Enum<?>) valueBasedEnum).getDeclaringClass()), value);
	}
	
	/**
	 * Converts the given value to its not null enum (see {@link ValueBasedEnum#valueToEnum(Object)}).
	 * 
	 * @param valueBasedEnum the value based enum used to get the class type.
	 * @param value the value for which the enum instance should be found.
	 * @return the enum for the given value.
	 * @param <V> the enum type.
	 * @throws IllegalArgumentException if no enum can be found.
	 */
	@Nonnull
	public static <V extends ValueBasedEnum<?>> V valueToNotNullEnum(final V valueBasedEnum, final Object value)
            throws IllegalArgumentException {
		checkEnumAndValue(valueBasedEnum, value);

		return valueToNotNullEnum(Casting.<Class<V>> cast(((Enum<?>) valueBasedEnum).getDeclaringClass()), value);
	}
	
	/**
	 * Converts the given value to its enum (see {@link ValueBasedEnum#valueToEnum(Object)}).
	 * 
	 * @param valueBasedEnumClazz the value based enum {@link Class}.
	 * @param value the value for which the enum instance should be found.
	 * @return the enum for the given value or {@code null}.
	 * @param <V> the enum type.
	 * @throws IllegalArgumentException if no enum can be found.
	 */
	@CheckForNull
	public static <V extends ValueBasedEnum<?>> V valueToEnum(final Class<V> valueBasedEnumClazz, @Nullable final Object value)
			throws IllegalArgumentException {
		checkEnumClass(valueBasedEnumClazz);
		// An empty CharSequence counts as null here, like a real null.
		if (isNull(value)) {
			if (NullableValueBasedEnum.class.isAssignableFrom(valueBasedEnumClazz)) {
				@SuppressWarnings("unchecked")
				final NullableValueBasedEnum<V> valueBasedEnum = (NullableValueBasedEnum<V>)valueBasedEnumClazz.getEnumConstants()[0];
				return (V)valueBasedEnum.getNullInstance();
			}
			return null;
		}
		// For a non-null value this gives a match or an IllegalArgumentException, never null.
		final V effectivEnum = tryNotNullValueToEnum(valueBasedEnumClazz, value);
		if (effectivEnum != null) {
			return effectivEnum;
		}
		throw new IllegalArgumentException(ERROR_MESSAGE.format(new Object[] {valueBasedEnumClazz.getName(), value.toString()}));
	}
	
	/**
	 * Converts the given value to its not null enum (see {@link ValueBasedEnum#valueToEnum(Object)}).
	 * 
	 * @param valueBasedEnumClazz the value based enum {@link Class}.
	 * @param value the value for which the enum instance should be found.
	 * @return the enum for the given value.
	 * @param <V> the enum type.
	 * @throws IllegalArgumentException if no enum can be found.
	 */
	@Nonnull
	public static <V extends ValueBasedEnum<?>> V valueToNotNullEnum(final Class<V> valueBasedEnumClazz, final Object value)
            throws IllegalArgumentException {
		checkEnumClassAndValue(valueBasedEnumClazz, value);

		V theEnum = valueToEnum(valueBasedEnumClazz, value);
		if (theEnum == null) {
			// Reached for an empty CharSequence on an enum that is not a NullableValueBasedEnum,
			// because valueToEnum returns null there.
			throw new IllegalArgumentException(ERROR_MESSAGE.format(new Object[] {valueBasedEnumClazz.getName(), value.toString()}));
		}
		return theEnum;
	}
	
	/**
	 * Tries to find the enum for the given value.
	 * 
	 * @param valueBasedEnumClazz the value based enum {@link Class}.
	 * @param value the value for which the enum instance should be found.
	 * @return the enum for the given value or {@code null}.
	 * @param <V> the enum type.
	 */
	@CheckForNull
	public static <V extends ValueBasedEnum<?>> V tryNotNullValueToEnum(final Class<V> valueBasedEnumClazz, final Object value) {
		checkEnumClassAndValue(valueBasedEnumClazz, value);

		Object effectivValue = value;
		
		// A one-character String becomes a Character. Any other length throws here, including "",
		// since this method is public and skips the isNull check.
		if (CharacterEnum.class.isAssignableFrom(valueBasedEnumClazz)) {
			if (value instanceof String) {
				final String stringValue = (String)value;
				if (stringValue.length() != 1) {
					throw new IllegalArgumentException("Value must only have one character: " + value);
				}
				effectivValue = ((String)value).charAt(0);
			}
		}
		
		// languages are compared by their ISO code
		boolean compareLanguageUsingISOCode = false;
		// Language values are reduced to their ISO code. String values are compared to
		// getISOCode() with case-sensitive equals.
		if (LanguageEnum.class.isAssignableFrom(valueBasedEnumClazz)) {
			if (value instanceof String) {
				compareLanguageUsingISOCode = true;
			} else if (value instanceof Language) {
				compareLanguageUsingISOCode = true;
				effectivValue = ((Language)value).getISOCode();
			}
		}
		
		for (final V enumValue : valueBasedEnumClazz.getEnumConstants()) {
			// Constants with a null value, such as a null instance, are never matched.
			if (enumValue.getValue() != null) {
				if (compareLanguageUsingISOCode) {
					final String enumISOCode = ((LanguageEnum)enumValue).getISOCode();
					if (enumISOCode.equals(effectivValue)) {
						return enumValue;
					}
				} else if (effectivValue.equals(enumValue.getValue())) {
					return enumValue;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns of a list of value based enum classes (see {@link ValueBasedEnum#valueToEnum(Object)}).
	 * 
	 * @param valueBasedEnumClazzList the value based enum {@link Class}.
	 * @param enumValue the enum value.
	 * @return the enum for the given value.
	 * @param <V> the enum type.
	 * @throws IllegalArgumentException if no enum can be found.
	 */
	@SuppressWarnings("unchecked")
	@Nonnull
	public static final <V extends ValueBasedEnum<?>> V valueToNotNullEnum(final List<? extends Class<? extends V>> valueBasedEnumClazzList, final Object enumValue) {
		Validate.notNull(valueBasedEnumClazzList, ERROR_MESSAGE_ENUM_CLASSES, enumValue);
		Validate.isTrue(!valueBasedEnumClazzList.isEmpty(), ERROR_MESSAGE_ENUM_CLASSES, enumValue);
		// One class delegates, so a miss reports "No enum of type ...". With several classes the
		// value must match in exactly one of them; none or an ambiguous match fails with the
		// count.
		if (valueBasedEnumClazzList.size() == 1) {
			return valueToNotNullEnum(valueBasedEnumClazzList.get(0), enumValue);
		}
		
		List<V> derivedEnums = Lists.newArrayList();
		for (final Class<? extends V> enumClazz : valueBasedEnumClazzList) {
			final V derivedEnum = tryNotNullValueToEnum(enumClazz, enumValue);
			if (derivedEnum != null) {
				derivedEnums.add(derivedEnum);
			}
		}
		
		Validate.isTrue(derivedEnums.size() == 1, "There must be exactly one ValueBasedEnum for the value %s, but found %d", enumValue, derivedEnums.size());
		
		return derivedEnums.get(0);
	}
	
    /**
     * Returns whether the given value is {@code null} or an empty {@link CharSequence}.
     * 
     * @param value the value to check.
     */
    private static <V> boolean isNull(@Nullable final V value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            final CharSequence characterSequence = (CharSequence)value;
            // Only length 0 counts as empty; whitespace is a real value.
            return characterSequence.length() == 0;
        }
        return false;
    }
	
	/**
	 * Creates the I18N key from the given enum.
	 * 
	 * @param valueBasedEnum the enum.
	 * @param i18nKeyStub the stub of the i18n key.
	 * @return the enum using the given value.
	 * @param <V> the enum type.
	 * @throws IllegalStateException if the value is {@code null} or because of missing I18N key stub.
	 */
	@Nonnull
	public static <V> String createI18NKeyFromValue(final ValueBasedEnum<V> valueBasedEnum, final String i18nKeyStub)
			throws IllegalStateException {
		return createI18NKey(valueBasedEnum, i18nKeyStub, true);
	}
	
	/**
	 * Creates the I18N key from the given enum.
	 * 
	 * @param valueBasedEnum the enum.
	 * @param i18nKeyStub the stub of the i18n key.
	 * @return the enum using the given value.
	 * @param <V> the enum type.
	 * @throws IllegalStateException if the value is {@code null} or because of missing I18N key stub.
	 */
	@Nonnull
	public static <V> String createI18NKeyFromEnum(final ValueBasedEnum<V> valueBasedEnum, final String i18nKeyStub)
			throws IllegalStateException {
		return createI18NKey(valueBasedEnum, i18nKeyStub, false);
	}

	/**
	 * Creates the i18n key from the given enum.
	 * 
	 * @param valueBasedEnum the enum.
	 * @param i18nKeyStub the stub of the i18n key.
	 * @param useValue if the i18n key value should be rendered from the value (otherwise from the enum name).
	 * @return the enum using the given value.
	 * @param <V> the enum type.
	 * @throws IllegalStateException if the value is {@code null} or because of missing i18n key stub.
	 */
	@Nonnull
	private static <V> String createI18NKey(final ValueBasedEnum<V> valueBasedEnum, final String i18nKeyStub,
			final boolean useValue)
			throws IllegalStateException {
		if (valueBasedEnum == null) {
			throw new IllegalArgumentException(ENUM_MUST_NOT_BE_NULL);
		}
		final V value = getValue(valueBasedEnum);
		if (value == null) {
			if (valueBasedEnum instanceof NullableValueBasedEnum) {
				// A nullable enum with a null value gets the generic key. getValue has already
				// thrown for enums that are not NullObject.
				return "esv.field.generic.null.value";
			}
			throw new IllegalStateException(VALUE_MUST_NOT_BE_NULL);
		}
		// The stub is checked only after the value, so the null case above returns even with an
		// empty stub.
		if (StringUtils.isEmpty(i18nKeyStub)) {
			throw new IllegalArgumentException("Found empty I18N key stub");
		}
		String i18nKey = i18nKeyStub;
		// For example, stub "esv.size" with constant LARGE_X gives "esv.size.large.x". Built from
		// the value "L" it gives "esv.size.l".
		if (!i18nKey.endsWith(".")) {
			i18nKey += ".";
		}
		final String newPart;
		if (useValue) {
			newPart = String.valueOf(valueBasedEnum.getValue());
		} else {
			newPart = valueBasedEnum.toString().replace('_', '.');
		}
		// Locale.ENGLISH keeps the key independent of the default locale, e.g. a Turkish locale
		// would turn "I" into a dotless i.
		i18nKey += newPart.toLowerCase(Locale.ENGLISH);

		return i18nKey;
	}
	
	/**
	 * Returns the i18n key from a value of the given enum.
	 * 
	 * @param valueBasedEnum the enum.
	 * @return the i18n key from the given enum.
	 * @param <V> the enum type.
	 * @throws IllegalStateException if the value is {@code null} or because of missing i18n key stub.
	 */
	@Nonnull
	public static <V> String getI18NKeyFromValue(final ValueBasedEnum<V> valueBasedEnum)
			throws IllegalStateException {
		if (valueBasedEnum == null) {
			throw new IllegalArgumentException(ENUM_MUST_NOT_BE_NULL);
		}
		final V value = getValue(valueBasedEnum);
		if (value == null) {
			// getValue only yields null for a NullObject, so no nullable check is needed here.
			return "esv.field.generic.null.value";
		}
		if (value instanceof Internationalized) {
			return ((Internationalized)value).getI18NKey();
		}
		throw new IllegalArgumentException("Value should be " + Internationalized.class.getName());
	}
	
	/**
	 * Returns the value of the value based enum.
	 * 
	 * @param valueBaseEnum the value based enum.
	 * @return the value of the value based enum or {@code null} if the enum is a {@link NullObject}.
	 * @param <T> the value type.
	 * @throws IllegalStateException if the enum has a {@code null} value.
	 */
	@CheckForNull
	public static <T> T getValue(@Nullable final ValueBasedEnum<T> valueBaseEnum) throws IllegalStateException {
		if (valueBaseEnum == null) {
			return null;
		}
		final T value = valueBaseEnum.getValue();
		if (value == null) {
			if (valueBaseEnum instanceof NullObject) {
				return null;
			}
			throw new IllegalStateException(FOUND_NULL_VALUE_IN + valueBaseEnum);
		}
		return value;
	}

	/**
	 * Returns the not {@code null} value of the value based enum.
	 * 
	 * @param valueBaseEnum the value based enum.
	 * @return the value of the value based enum but never {@code null}.
	 * @param <T> the value type.
	 * @throws IllegalStateException if the enum has a {@code null} value.
	 */
	@Nonnull
	public static <T> T getNotNullValue(final ValueBasedEnum<T> valueBaseEnum) throws IllegalStateException {
		// Unlike getValue, a null enum causes a NullPointerException, and a NullObject with a null
		// value throws.
		final T value = valueBaseEnum.getValue();
		if (value == null) {
			throw new IllegalStateException(FOUND_NULL_VALUE_IN + valueBaseEnum);
		}
		return value;
	}
	
	/**
	 * Returns the class name of the given {@link Enum} plus "#" plus the {@link Enum} name.
	 * 
	 * @param theEnum the {@link Enum}.
	 * @return the class name of the given {@link Enum} plus "#" plus the {@link Enum} name.
	 */
	@Nonnull
	public static String getID(final Enum<?> theEnum) {
		// getDeclaringClass avoids names like "Foo$1" for constants with bodies, e.g.
		// "ch.ipi.esv.util.type.enums.BinaryUnit#KIBIBYTE".
		final StringBuilder name = new StringBuilder(theEnum.getDeclaringClass().getName());
		name.append("#");
		name.append(theEnum.name());
		return name.toString();
	}

	/**
	 * The {@link TypedFieldEnum}s contained in the given {@link FieldEnumSupplier}.
	 * 
	 * @param fieldEnumSupplier the field enum supplier.
	 * @return all {@link TypedFieldEnum}s from the given {@link FieldEnumSupplier}.
	 */
	@Nonnull
	public static Set<TypedFieldEnum> getTypedFieldEnums(final FieldEnumSupplier fieldEnumSupplier) {
		final Set<TypedFieldEnum> fieldEnums = Sets.newHashSet();
		for (final FieldEnum fieldEnum : fieldEnumSupplier.getFieldEnums()) {
			// Every supplied FieldEnum must be a TypedFieldEnum, or a ClassCastException follows.
			// The HashSet drops duplicates and keeps no order.
			fieldEnums.add((TypedFieldEnum)fieldEnum);
		}
		return fieldEnums;
	}

	/**
	 * Checks enum and value.
	 * 
	 * @param valueBasedEnum the enum.
	 * @param value the value.
	 * @throws IllegalArgumentException if enum or value is {@code null}.
	 */
	private static void checkEnumAndValue(final ValueBasedEnum<?> valueBasedEnum, final Object value) {
		checkEnum(valueBasedEnum);
		checkValue(value);
	}

	/**
	 * Checks enum and value.
	 * 
	 * @param valueBasedEnumClazz the enum class.
	 * @param value the value.
	 * @throws IllegalArgumentException if enum class or value is {@code null}.
	 */
	private static void checkEnumClassAndValue(final Class<?> valueBasedEnumClazz, final Object value) {
		checkEnumClass(valueBasedEnumClazz);
		checkValue(value);
	}

	/**
	 * Checks the enum.
	 * 
	 * @param valueBasedEnum the enum.
	 * @throws IllegalArgumentException if enum is {@code null}.
	 */
	private static void checkEnum(final ValueBasedEnum<?> valueBasedEnum) {
		if (valueBasedEnum == null) {
			throw new IllegalArgumentException(ENUM_MUST_NOT_BE_NULL);
		}
	}

	/**
	 * Checks the enum class.
	 * 
	 * @param valueBasedEnumClazz the enum class.
	 * @throws IllegalArgumentException if enum class is {@code null}.
	 */
	private static void checkEnumClass(final Class<?> valueBasedEnumClazz) {
		if (valueBasedEnumClazz == null) {
			throw new IllegalArgumentException(ENUM_CLASS_MUST_NOT_BE_NULL);
		}
	}

	/**
	 * Checks the value.
	 * 
	 * @param value the value class.
	 * @throws IllegalArgumentException if value is {@code null}.
	 */
	private static void checkValue(final Object value) {
		if (value == null) {
			throw new IllegalArgumentException(VALUE_MUST_NOT_BE_NULL);
		}
	}
}
