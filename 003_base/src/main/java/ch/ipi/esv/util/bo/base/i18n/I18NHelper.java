package ch.ipi.esv.util.bo.base.i18n;

import ch.ipi.esv.util.bo.base.BaseObject;
import ch.ipi.esv.util.reflection.field.FieldName;
import ch.ipi.esv.util.type.enums.FieldEnum;
import ch.ipi.esv.util.type.enums.ValueBasedEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * A helper class to create correct i18n keys for business objects and their fields.
 *
 */
public class I18NHelper {

    /**
     * Longer keys are cut to this many characters. A dot left at the end by the cut is removed, so
     * such a key can end up at 99 characters.
     */
    public static final int MAX_LENGTH = 100;

    private static final String DOT = ".";
    private static final String BO = "bo";
    private static final String FIELD = "field";
    private static final String ENUM = "enum";
    private static final String FIELDS = "Fields";

    private I18NHelper() {
    }

    /**
     * Returns a correct key for a business object (class).
     *
     * <p>
     * For example, a business object of the class "ch.ipi.esv.util.bo.Person" with the base prefix "person"
     * will produce the key "person.bo.person".
     * </p>
     *
     * @param basePrefix
     *          the basePrefix. The trailing dot is optional
     * @param clazz
     *          a business object class
     * @return a nice I18N key
     */
    @Nonnull
    public static String getI18NKey(final String basePrefix, final Class<?> clazz) {
        checkParameters(basePrefix, clazz, "class");

        List<String> words = null;
        // BaseObject subclasses get the segment "bo" and enums get "enum". Any other class is
        // rejected.
        if (BaseObject.class.isAssignableFrom(clazz)) {
            words = splitWords(BO, clazz.getSimpleName());
        } else if(Enum.class.isAssignableFrom(clazz)) {
            words = splitWords(ENUM, clazz.getSimpleName());
        } else {
            throw new IllegalArgumentException("The class " + clazz.getName() + " is not supported");
        }

        return toI18NKey(basePrefix, words);
    }

    /**
     * Returns a correct key for field enum.
     * The field enums must be specially named to get a nice key.
     *
     * <p>
     * For example, a business object of the class "ch.ipi.esv.util.bo.Person" with the basePrefix "person"
     * will produce the key "person.bo.person".
     * </p>
     *
     * An example for the field is "firstName", which will produce "person.bo.person.field.first.name".
     *
     * @param basePrefix
     *          the base prefix. The trailing dot is optional
     * @param fieldEnum
     *          the field enum of the the class "ch.ipi.esv.util.bo.PersonFields"
     * @return a nice I18N key
     */
    @Nonnull
    public static String getI18NKey(final String basePrefix, final FieldEnum fieldEnum) {
        checkParameters(basePrefix, fieldEnum, "field enum");

        // An enum constant with a body is an anonymous subclass, so its declaring class supplies
        // the name that ends with Fields.
        final String className = (fieldEnum instanceof Enum ? ((Enum<?>) fieldEnum).getDeclaringClass() : fieldEnum.getClass()).getSimpleName();
        if (!className.endsWith(FIELDS)) {
            throw new IllegalArgumentException("Enum class must end with '" + FIELDS + "'");
        }

        // Removing the suffix turns PersonFields into the words bo, person. The field name then
        // adds field and its camel-case words.
        final List<String> words = new ArrayList<>(splitWords(BO, StringUtils.removeEnd(className, FIELDS)));
        words.addAll(splitWords(FIELD, fieldEnum.getFieldName()));
        return toI18NKey(basePrefix, words);
    }

    /**
     * Returns a correct key for a value-based enum.
     *
     * @param basePrefix
     *          the base prefix. The trailing dot is optional
     * @param valueBasedEnum
     *          the enum
     * @return an I18N key
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST", justification = "Every ValueBasedEnum is an Enum")
    @Nonnull
    public static String getI18NKey(final String basePrefix, final ValueBasedEnum<?> valueBasedEnum) {
        checkParameters(basePrefix, valueBasedEnum, "value-based enum");

        // The cast relies on every ValueBasedEnum being an Enum; any other implementation throws
        // ClassCastException.
        return getI18NKeyForEnum(basePrefix, (Enum<?>) valueBasedEnum);
    }

    /**
     * Returns a correct key for a enum.
     *
     * @param basePrefix
     *          the base prefix. The trailing dot is optional
     * @param theEnum
     *          the enum
     * @return an I18N key
     */
    @Nonnull
    public static String getI18NKeyForEnum(final String basePrefix, final Enum<?> theEnum) {
        checkParameters(basePrefix, theEnum, "enum");

        // Constant names are split only at underscores and use toString, so an overridden toString
        // changes the key. For example, DARK_RED adds the words dark and red after the key of its
        // enum class.
        final List<String> words = new ArrayList<>(Arrays.asList(theEnum.toString().split("_")));

        String enumI18NKey = getI18NKey(basePrefix, theEnum.getDeclaringClass());
        return toI18NKey(enumI18NKey, words);
    }

    /**
     * Returns the prefix followed by the camel-case words, with runs of all-uppercase words
     * merged. For example, the pieces X, M, L, File become the words XML and File. The list
     * returned by the splitter must support removal.
     */
    static List<String> splitWords(final String prefix, final String string) {

        final List<String> words = new ArrayList<>();
        words.add(prefix);

        final List<String> camelCaseWords = FieldName.splitCamelCaseFieldName(string);

        // Delete empty values from the list
        for (final Iterator<String> iterator = camelCaseWords.iterator(); iterator.hasNext();) {
            final String camelCaseWord = iterator.next();
            if (StringUtils.isEmpty(camelCaseWord)) {
                iterator.remove();
            }
        }

        final StringBuilder currentWord = new StringBuilder();
        for (int i = 0; i < camelCaseWords.size(); i++) {
            final String word = camelCaseWords.get(i);

            // If the word is all upper case, we put it into the current word, otherwise keep it as a word of its own
            // and close the current one
            if (StringUtils.isAllUpperCase(word)) {
                currentWord.append(word);
            } else {
                if (currentWord.length() > 0) {
                    words.add(currentWord.toString());
                }
                currentWord.setLength(0);

                words.add(word);
            }
        }

        if (currentWord.length() > 0) {
            words.add(currentWord.toString());
        }

        return words;
    }

    private static String toI18NKey(final String basePrefix, final List<String> words) {
        // One trailing dot is removed from the prefix, so "person." and "person" give the same
        // key. A fixed locale keeps the lowercasing independent of the default locale, as with the
        // Turkish dotted I.
        final String cleanPrefix = StringUtils.removeEnd(basePrefix, DOT).toLowerCase(Locale.ENGLISH);
        final StringBuilder i18nKey = new StringBuilder(cleanPrefix);
        for (final String word : words) {
            // Blank words are skipped so the key never gets two dots in a row.
            if (StringUtils.isNotBlank(word)) {
                i18nKey.append(DOT).append(word.toLowerCase(Locale.ENGLISH));
            }
        }

        String finalKey = i18nKey.toString();
        // For example, a 105-character key is cut to 100 characters. If the 100th character is a
        // dot, the result is 99 characters long.
        if (finalKey.length() > MAX_LENGTH) {
            finalKey = StringUtils.left(finalKey, MAX_LENGTH);
            finalKey = StringUtils.removeEnd(finalKey, DOT);
        }

        return finalKey;
    }

    /**
     * A null prefix or object throws NullPointerException from Validate; empty strings are
     * accepted.
     */
    private static void checkParameters(final String basePrefix, final Object object, final String objectName) {
        Validate.notNull(basePrefix, "The base prefix must not be null");
        Validate.notNull(object, "The " + objectName + " must not be null");
    }
}
