package ch.ipi.esv.util.type.language;

import ch.ipi.esv.util.global.i18n.Internationalized;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a language; equality is based on the two-character ISO language code.
 */
public interface Language extends Internationalized, Serializable {

    /**
     * The ISO code that identifies this language (always two characters)
     */
    String getISOCode();

    /**
     * The locale that corresponds to this ISO code.
     */
    Locale toLocale();
}
