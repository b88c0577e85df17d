/*
 * Models the four reporting languages, German, French and Italian plus English, each wrapping a
 * LanguageImpl created from its Locale; every getter delegates to that Language, and valueToEnum
 * resolves an ISO code or Language to a constant through EnumHelper.
 */
package ch.ipi.esv.util.type.language;

import ch.ipi.esv.util.type.enums.EnumHelper;
import ch.ipi.esv.util.type.enums.LanguageEnum;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Model the reporting languages in ESV
 */
public enum ReportLanguage implements LanguageEnum {

    GERMAN(Locale.GERMAN),
    FRENCH(Locale.FRENCH),
    ITALIAN(Locale.ITALIAN),
    ENGLISH(Locale.ENGLISH);

    private Language language;

    ReportLanguage(final Locale locale) {
        // If LanguageImpl rejects a locale here, its IllegalArgumentException fails class
        // initialization; ENGLISH gives code "en".
        this.language = new LanguageImpl(locale);
    }

    @Override
    public ReportLanguage valueToEnum(String isoCode) {
        return EnumHelper.valueToEnum(this, isoCode);
    }

    @Override
    @Nonnull public Locale toLocale() {
        return language.toLocale();
    }

    @Override
    public ReportLanguage valueToEnum(Language newLanguage) {
        return EnumHelper.valueToEnum(this, newLanguage);
    }

    @Override
    public Language getValue() {
        return language;
    }

    @Override
    public String getISOCode() {
        return language.getISOCode();
    }

    @Override
    public String getI18NKey() {
        return language.getI18NKey();
    }
}
