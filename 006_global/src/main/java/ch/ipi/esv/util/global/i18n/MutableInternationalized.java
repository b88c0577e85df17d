package ch.ipi.esv.util.global.i18n;

/**
 * Describes objects that are internationalization objects that allow to be initialized.
 */
public interface MutableInternationalized extends Internationalized {

    /**
     * Sets the internationalization key.
     *
     * @param i18nKey the new i18n key
     */
    void setI18NKey(String i18nKey);

}
