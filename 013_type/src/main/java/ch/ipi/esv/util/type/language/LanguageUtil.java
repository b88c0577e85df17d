package ch.ipi.esv.util.type.language;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Functions for {@link Language}s
 */
public class LanguageUtil {
    private static final int INITIAL_NON_ZERO_ODD_NUMBER = 17;
    private static final int MULTIPLIER_NON_ZERO_ODD_NUMBER = 37;

    private static final String I18N_KEY_STUB = "ipi.domain.language."; //$NON-NLS-1$

    private LanguageUtil() {}; // just to hide the default public one

    /**
     * Generic {@link Object#equals}
     *
     * @param lang
     *            the language to compare
     * @param other
     *            the object to compare with
     * @return lang equals other
     */
    public static boolean equals(final Language lang, @Nullable final Object other) {
        if (other == null) {
            return false;
        } else if (other instanceof Language) {
            // Since all instances are created through the constructors, whenever
            // there is a locale there is always an ISO code.
            return lang.getISOCode().equals(((Language) other).getISOCode());
        } else {
            // Objects that are not a Language fall back to comparing fields by reflection.
            return EqualsBuilder.reflectionEquals(lang, other);
        }
    }

    /**
     * Only the ISO code is hashed, which keeps this consistent with equals. With seeds 17 and 37
     * the result is 17*37 + code.hashCode(), so "de" gives 629 + 3201 = 3830.
     */
    public static int hashCode(final Language language) {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(INITIAL_NON_ZERO_ODD_NUMBER,
                MULTIPLIER_NON_ZERO_ODD_NUMBER);
        hashCodeBuilder.append(language.getISOCode());
        return hashCodeBuilder.toHashCode();
    }

    public static String getI18NKey(final Language language) {
        // For example, "fr" gives ipi.domain.language.fr.
        return I18N_KEY_STUB + language.getISOCode();
    }

}
