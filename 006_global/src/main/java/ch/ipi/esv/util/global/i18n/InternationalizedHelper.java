package ch.ipi.esv.util.global.i18n;

import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility interacting with {@link Internationalized} items.
 */
public class InternationalizedHelper {

    /** Default unknown (text) value. */
    public static final String QUESTION_MARKS = "???";

    /** Default separator used between displayed elements. */
    private static final String COMMA_SEPARATOR = ", ";

    /** Logger instance */
    private static final Logger LOG = LoggerFactory.getLogger(InternationalizedHelper.class);


    /**
     * Prevent instantiation of class.
     */
    private InternationalizedHelper() {
        // nothing to do
    }


    /**
     * Answers unknown i18n key value, that is {@value #QUESTION_MARKS}.
     *
     * @return unknown i18n key value
     */
    @Nonnull
    private static String unknown() {
        // Used when there is no key at all, so there is nothing to surround with the marks.
        return QUESTION_MARKS;
    }


    /**
     * Answers unknown i18n key value, that is {@value #QUESTION_MARKS} prepended to the i18n key and followed by
     * another {@value #QUESTION_MARKS}.
     *
     * @param i18nKey the i18n key to highlight.
     *
     * @return unknown i18n key value
     */
    @Nonnull
    private static String unknown(final String i18nKey) {

        // A key "a.b" gives "???a.b???", so a missing text stays visible on screen and names the
        // key that lacks a value.
        return (QUESTION_MARKS + i18nKey + QUESTION_MARKS);
    }


    /**
     * Answers the (i18n) value for the given {@code internationalized} item based on the internalization key.
     * <p>
     * Notice that if the {@code i18nValues} contains no value for the key of the {@code internationalized} item then
     * the key surrounded by {@value #QUESTION_MARKS} is returned.
     * </p>
     *
     * @param i18nValues       a map, containing values keyed by the internalization key, should not be
     *                         {@code null}
     * @param internationalized the object providing the internalization key, should not be {@code null}
     *
     * @return the according value or the key prefixed and suffixed with {@link #QUESTION_MARKS}, if no value is
     *         available
     */
    @Nonnull
    public static String getValue(final Map<String, String> i18nValues, final Internationalized internationalized) {

        // Delegates to the Object-typed helper; the parameter types of the public overloads keep
        // the container a Map or a ResourceBundle.
        return getGenericValue(i18nValues, internationalized);
    }


    /**
     * Answers the (i18n) value for the given {@code internationalized} item based on the internalization key.
     * <p>
     * Notice that if the {@code i18nBundle} contains no value for the key of the {@code internationalized} object then
     * the key surrounded by {@value #QUESTION_MARKS} is returned.
     * </p>
     *
     * @param i18nBundle       a resource bundle, containing values keyed by the internalization key, or {@code null}
     * @param internationalized the object providing the internalization key, or {@code null}
     *
     * @return the according value or the key prefixed and suffixed with {@link #QUESTION_MARKS}, if no value is
     *         available
     */
    @Nonnull
    public static String getValue(final ResourceBundle i18nBundle, final Internationalized internationalized) {

        return getGenericValue(i18nBundle, internationalized);
    }


    /**
     * Answers the (i18n) value for the given {@code i18nKey} based on the internalization key.
     * <p>
     * Notice that if the {@code i18nValues} contains no value for the {@code i18nKey} then
     * the key surrounded by {@value #QUESTION_MARKS} is returned.
     * </p>
     *
     * @param i18nValues a map, containing values keyed by the internalization key, should not be
     *                   {@code null}
     * @param i18nKey    the internalization key, should not be {@code null}
     *
     * @return the according value or the key prefixed and suffixed with {@link #QUESTION_MARKS}, if no value is
     *         available
     */
    @Nonnull
    public static String getValue(final Map<String, String> i18nValues, final String i18nKey) {

        return getGenericValue(i18nValues, i18nKey);
    }


    /**
     * Answers the (i18n) value for the given {@code i18nKey} based on the internalization key.
     * <p>
     * Notice that if the {@code i18nBundle} contains no value for the {@code i18nKey} then
     * the key surrounded by {@value #QUESTION_MARKS} is returned.
     * </p>
     *
     * @param i18nBundle a resource bundle, containing values keyed by the internalization key, or {@code null}
     * @param i18nKey    the internalization key, or {@code null}
     *
     * @return the according value or the key prefixed and suffixed with {@link #QUESTION_MARKS}, if no value is
     *         available
     */
    @Nonnull
    public static String getValue(@Nullable final ResourceBundle i18nBundle, final String i18nKey) {

        return getGenericValue(i18nBundle, i18nKey);
    }


    /**
     * Answers the (i18n) value for the given {@code internationalized} object based on the internalization key.
     * <p>
     * Notice that if the {@code valueContainer} contains no value for the {@code i18nKey} of the {@code
     * internationalized} object then the key surrounded by {@value #QUESTION_MARKS} is returned.
     * </p>
     *
     * @param valueContainer         a map or resource bundle, containing values keyed by the internalization key, or
     *                               {@code null}
     * @param internationalized the object providing the internalization key, or {@code null}
     *
     * @return the according value or the key prefixed and suffixed with {@link #QUESTION_MARKS}, if no value is
     *         available
     *
     * @throws IllegalArgumentException if the {@code valueContainer} is not recognized as a {@link Map} or a {@link
     *                                  ResourceBundle}
     */
    @Nonnull
    private static String getGenericValue(
            @Nullable final Object valueContainer,
            @Nullable final Internationalized internationalized) {

        // A null item gives plain "???" without consulting the container; an item whose key is
        // null ends the same way one level down.
        return (internationalized == null) ? unknown() : getGenericValue(valueContainer, internationalized.getI18NKey());
    }


    /**
     * Answers the (i18n) value for the given {@code valueContainer} object based on the internalization key.
     * <p>
     * Notice that if the {@code valueContainer} contains no value for the {@code i18nKey} then the key surrounded by
     * {@value #QUESTION_MARKS} is returned.
     * </p>
     *
     * @param valueContainer         a map or resource bundle, containing values keyed by the internalization key, or
     *                               {@code null}
     * @param i18nKey                the internalization key, or {@code null}
     *
     * @return the according value or the key prefixed and suffixed with {@link #QUESTION_MARKS}, if no value is
     *         available
     *
     * @throws IllegalArgumentException if the {@code valueContainer} is not recognized as a {@link Map} or a {@link
     *                                  ResourceBundle}
     */
    @Nonnull
    private static String getGenericValue(
            @Nullable final Object valueContainer,
            @Nullable final String i18nKey) {

        // The key is checked before the container, so a null key yields "???" even when the
        // container is also null.
        if (i18nKey == null) {

            return unknown();

        } else if (valueContainer == null) {

            // A null container gives "???key???" but is not logged, unlike a key missing from a
            // present container.
            return unknown(i18nKey);

        } else {

            String value = null;

            // Only Map and ResourceBundle are accepted; any other container type ends in
            // IllegalArgumentException.
            if (valueContainer instanceof Map<?, ?>) {

                // The cast is unchecked; a map value that is not a String fails with
                // ClassCastException at the get below.
                @SuppressWarnings("unchecked")
                final Map<String, String> map = (Map<String, String>)valueContainer;

                // A key mapped to null is handled exactly like an absent key.
                value = map.get(i18nKey);

            } else if (valueContainer instanceof ResourceBundle) {

                final ResourceBundle bundle = (ResourceBundle)valueContainer;

                // containsKey guards getString, which throws MissingResourceException for an
                // absent key; both also search the parent bundles.
                if (bundle.containsKey(i18nKey)) {

                    value = bundle.getString(i18nKey);
                }

            } else {

                throw new IllegalArgumentException("Unsupported value container " + valueContainer.getClass());
            }

            // Logged at error level on every lookup, so joining n items whose keys are missing
            // logs n times.
            if (value == null) {

                LOG.error("Found unknown key '" + i18nKey + "'");

                return unknown(i18nKey);

            } else {

                return value;
            }
        }
    }


    /**
     * Answers the (i18n) value the given {@code internationalizedObjects} are representing separated by {@code ,}.
     * <p>
     * Notice that if the {@code i18nValues} contains no value for an i18n key, the key surrounded by
     * {@value #QUESTION_MARKS} is retrieved.
     * </p>
     *
     * @param i18nValues            a map, containing values keyed by the internalization key, should not
     *                              be {@code null}
     * @param internationalizedObjects the objects providing internalization keys, should include at least one element to
     *                              display values
     *
     * @return the values
     */
    @Nonnull
    public static String joinValues(
            final Map<String, String> i18nValues,
            final Collection<? extends Internationalized> internationalizedObjects) {

        // Joins with ", ", e.g. values "A" and "B" give "A, B".
        return joinValues(i18nValues, internationalizedObjects, COMMA_SEPARATOR);
    }


    /**
     * Answers the (i18n) value the given {@code internationalizedObjects} are representing using {@code separator}.
     * <p>
     * Notice that if the {@code i18nValues} contains no value for an i18n key, the key surrounded by
     * {@value #QUESTION_MARKS} is retrieved.
     * </p>
     *
     * @param i18nValues            a map, containing values keyed by the internalization key, should not
     *                              be {@code null}
     * @param internationalizedObjects the objects providing internalization keys, should include at least one element to
     *                              display values
     * @param separator             the separator used to display the values, should not be {@code null}
     *
     * @return the values
     */
    @Nonnull
    public static String joinValues(
            final Map<String, String> i18nValues,
            final Collection<? extends Internationalized> internationalizedObjects,
            final String separator) {

        return joinGenericValues(i18nValues, internationalizedObjects, separator);
    }


    /**
     * Answers the (i18n) value the given {@code internationalizedObjects} are representing separated by {@code ,}.
     * <p>
     * Notice that if the {@code i18nBundle} contains no value for an i18n key, the key surrounded by
     * {@value #QUESTION_MARKS} is retrieved.
     * </p>
     *
     * @param i18nBundle            a resource bundle, containing values keyed by the internalization key, or {@code
     *                              null}
     * @param internationalizedObjects the objects providing internalization keys, should include at least one element to
     *                              display values
     *
     * @return the values
     */
    @Nonnull
    public static String joinValues(
            final ResourceBundle i18nBundle,
            final Collection<? extends Internationalized> internationalizedObjects) {

        // Joins with ", ", e.g. values "A" and "B" give "A, B".
        return joinValues(i18nBundle, internationalizedObjects, COMMA_SEPARATOR);
    }


    /**
     * Answers the (i18n) value the given {@code internationalizedObjects} are representing using {@code separator}.
     * <p>
     * Notice that if the {@code i18nBundle} contains no value for an i18n key, the key surrounded by
     * {@value #QUESTION_MARKS} is retrieved.
     * </p>
     *
     * @param i18nBundle            a resource bundle, containing values keyed by the internalization key, or {@code
     *                              null}
     * @param internationalizedObjects the objects providing internalization keys, should include at least one element to
     *                              display values
     * @param separator             the separator used to display the values, should not be {@code null}
     *
     * @return the values or an empty string
     */
    @Nonnull
    public static String joinValues(
            final ResourceBundle i18nBundle,
            final Collection<? extends Internationalized> internationalizedObjects,
            final String separator) {

        return joinGenericValues(i18nBundle, internationalizedObjects, separator);
    }


    /**
     * Answers the (i18n) value the given {@code internationalizedObjects} are representing using {@code separator}.
     * <p>
     * Notice that if the {@code valueContainer} contains no value for an i18n key, the key surrounded by
     * {@value #QUESTION_MARKS} is retrieved.
     * </p>
     *
     * @param valueContainer            a map or resource bundle, containing values keyed by the internalization key, or
     *                              {@code null}
     * @param internationalizedObjects the objects providing internalization keys, should include at least one element to
     *                              display values
     * @param separator             the separator used to display the values, should not be {@code null}
     *
     * @return the values or an empty string if any argument is {@code null} or there are no objects
     */
    @Nonnull
    private static String joinGenericValues(
            @Nullable final Object valueContainer,
            @Nullable final Collection<? extends Internationalized> internationalizedObjects,
            @Nullable final String separator) {

        // Unlike getValue, a null container yields "" rather than "???key???" entries; a null or
        // empty collection or a null separator also yields "".
        if ( (valueContainer == null) || (internationalizedObjects == null) || internationalizedObjects.isEmpty()
                 || (separator == null)) {

            return "";

        } else {

            final StringBuilder values = new StringBuilder();

            for (final Internationalized internationalized : internationalizedObjects) {

                // The separator is placed before each element once something has been written, so
                // a leading value that is empty adds no separator.
                if (values.length() > 0) {

                    values.append(separator);
                }

                // A null element in the collection becomes "???" instead of throwing.
                values.append(getGenericValue(valueContainer, internationalized));
            }

            return values.toString();
        }
    }

}
