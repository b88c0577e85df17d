package ch.ipi.esv.util.global.i18n;

/**
 * Describes objects that provide an internationalization key (so it's possible to retrieve the displayable text).
 */
public interface Internationalized {

    /**
     * Answers the internationalization key.
     *
     * @return the internationalization key
     */
    String getI18NKey();

}
