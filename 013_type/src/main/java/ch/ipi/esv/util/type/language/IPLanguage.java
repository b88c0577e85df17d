/*
 * Enumerates the three application languages, each wrapping a LanguageImpl built once from its
 * Locale; the getters delegate to that wrapped Language, and both valueToEnum overloads hand the
 * lookup of a Language or ISO code to EnumHelper.
 */
package ch.ipi.esv.util.type.language;

import ch.ipi.esv.util.type.enums.EnumHelper;
import ch.ipi.esv.util.type.enums.LanguageEnum;

import java.util.Locale;

/**
 * Language instances supported by the application
 * @see Language
 */
public enum IPLanguage implements LanguageEnum {

    GERMAN(Locale.GERMAN),
    FRENCH(Locale.FRENCH),
    ITALIAN(Locale.ITALIAN);

    private Language language;

    IPLanguage(final Locale locale) {
        // Keeps only the locale's language, so GERMAN yields ISO code "de" and i18n key
        // "ipi.domain.language.de".
        this.language = new LanguageImpl(locale);
    }

    @Override public String getISOCode() {
        return this.language.getISOCode();
    }

    @Override public String getI18NKey() {
        return this.language.getI18NKey();
    }

    @Override public Locale toLocale() {
        return this.language.toLocale();
    }

    @Override public Language getValue() {
        return this.language;
    }

    @Override
    public IPLanguage valueToEnum(final Language language) {
        return EnumHelper.valueToEnum(this, language);
    }

    @Override
    public IPLanguage valueToEnum(final String isoCode) {
        return EnumHelper.valueToEnum(this, isoCode);
    }
}
