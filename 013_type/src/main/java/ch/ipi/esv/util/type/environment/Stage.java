/*
 * Defines the deployment stages, each with a flag for whether tests are allowed and a German
 * label, and turns text such as the STAGE system property into a stage. Lookup trims the text and
 * compares it case-insensitively with each stage's English constant name and German label,
 * returning the first match in declaration order or null.
 */
package ch.ipi.esv.util.type.environment;

import ch.ipi.esv.util.type.enums.CharSequenceEnum;

import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public enum Stage implements CharSequenceEnum<String> {
    LOCAL(true, "Lokal"),
    DEVELOPMENT(true, "Entwicklung"),
    INTEGRATION(true, "Integration"),
    STAGING(false, "Abnahme"),
    PRODUCTION(false, "Produktion");

    public static final String SYSTEM_PROPERTY_STAGE = "STAGE";

    private boolean allowTests;
    private String germanString;

    private Stage(final boolean allowTests, final String germanString) {
        this.allowTests = allowTests;
        this.germanString = germanString;
    }

    public boolean allowTests() {
        return allowTests;
    }

    @Override
    public String getValue() {
        // Yields the constant name, such as STAGING, which valueToEnum maps back to the same
        // stage.
        return this.toString();
    }

    public String toGermanString() {
        return germanString;
    }

    @CheckForNull
    public static Stage fromSystemProperty() {
        // LOCAL only supplies a receiver, since valueToEnum reads no instance state; an unset
        // property yields null.
        return LOCAL.valueToEnum(System.getProperty(SYSTEM_PROPERTY_STAGE));
    }

    /**
     * Translates a string representation of a stage into a {@link Stage} enum.
     * Will henceforth be able to translate both English and German string representations.
     *
     * @param value a string representation of the stage
     * @return the matching {@link Stage} enum, {@code null} otherwise
     */
    @Override
    @CheckForNull
    public Stage valueToEnum(@Nullable final String value) {
        if (value == null) {
            return null;
        }

        // Trimming lets input such as " production " still match PRODUCTION.
        final String trimmed = value.trim();

        if (matchesString(trimmed, LOCAL)) {
            return LOCAL;
        }

        if (matchesString(trimmed, DEVELOPMENT)) {
            return DEVELOPMENT;
        }

        if (matchesString(trimmed, INTEGRATION)) {
            return INTEGRATION;
        }

        if (matchesString(trimmed, STAGING)) {
            return STAGING;
        }

        if (matchesString(trimmed, PRODUCTION)) {
            return PRODUCTION;
        }

        return null;
    }

    private boolean matchesString(final String value, final Stage stage) {
        final String existingGermanString = stage.toGermanString().toLowerCase(Locale.GERMAN);
        final String existingEnglishString = stage.toString().toLowerCase(Locale.ENGLISH);

        // For example "ABNAHME" lowercases to "abnahme", equal to STAGING's lowercased German
        // label, so STAGING is returned.
        return value.toLowerCase(Locale.GERMAN).equals(existingGermanString) ||
                value.toLowerCase(Locale.ENGLISH).equals(existingEnglishString);
    }

}
