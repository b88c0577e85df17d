package ch.ipi.esv.util.type.language;

import ch.ipi.esv.util.type.enums.EnumToStringStyle;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class LanguageImpl implements Language {
    private static final long serialVersionUID = -1258360363L;

    private String isoCode; // two character code, e.g. de, fr, it, en...
    private Locale locale; // the locale (equality is based on the ISO code only)
    private String i18nKey;

    /**
     * Throws IllegalArgumentException if the code is empty, is not exactly two characters, or is a
     * code Java cannot name. For example, "de" is accepted and gets the key
     * ipi.domain.language.de.
     */
    public LanguageImpl(final String isoCode) {
        checkISOCode(isoCode);

        this.isoCode = isoCode;
        this.locale = new Locale(this.isoCode);

        checkLocale(this.locale);

        // This runs last because LanguageUtil.getI18NKey reads getISOCode(), which must already be
        // set.
        this.i18nKey = LanguageUtil.getI18NKey(this);
    }

    /**
     * The ISO code is unusable if it is empty or does not have two characters.
     *
     * @param isoCodeToCheck
     *            the ISO code given to {@link #LanguageImpl(Locale)} or {@link #LanguageImpl(String)}
     * @throws IllegalArgumentException
     *             if the ISO code is unusable
     */
    private void checkISOCode(final String isoCodeToCheck) throws IllegalArgumentException {
        if (StringUtils.isEmpty(isoCodeToCheck)) {
            throw new IllegalArgumentException("No ISO code defined");
        } else if (isoCodeToCheck.length() != 2) {
            throw new IllegalArgumentException("ISO code must have two characters, this is invalid: " + isoCodeToCheck);
        }
    }

    /**
     * The locale is unusable if its language is information-less
     *
     * @param localeToCheck
     *            the locale to check
     * @throws IllegalArgumentException
     *             if the locale is unusable
     */
    private void checkLocale(final Locale localeToCheck) throws IllegalArgumentException {
        // Java has no English name for an unknown language, so the display name falls back to the
        // raw code. A display name equal to the code therefore marks the code as unusable.
        final String localeName = localeToCheck.getDisplayName(Locale.ENGLISH);
        if (localeName.equals(localeToCheck.getLanguage())) {
            throw new IllegalArgumentException("Invalid ISO code " + localeToCheck.getLanguage());
        }
    }

    @Override
    public String getISOCode() {
        return this.isoCode;
    }

    @Override public String getI18NKey() {
        return this.i18nKey;
    }

    /**
     * Establishes a model representation of a {@link Language}
     *
     * @param locale a non-null locale
     */
    public LanguageImpl(final Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("No Locale defined");
        }

        // Country and variant are dropped, so a Swiss German locale gives the same language, key
        // and hash as Locale.GERMAN.
        this.locale = new Locale(locale.getLanguage());

        // The code is checked only after stripping, because getLanguage() can be empty
        // (Locale.ROOT) or have three letters.
        checkISOCode(this.locale.getLanguage());
        this.isoCode = this.locale.getLanguage();

        checkLocale(this.locale);

        this.i18nKey = LanguageUtil.getI18NKey(this);
    }

    @Override
    public Locale toLocale() {
        return this.locale;
    }

    @Override
    public boolean equals(final Object object) {
        return LanguageUtil.equals(this, object);
    }

    @Override
    public int hashCode() {
        return LanguageUtil.hashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, new EnumToStringStyle());
    }

}
