package ch.ipi.esv.util.global.database.constants;

/**
 * KEY_MAXIMUM_LENGTH also bounds languages and texts, not only keys.
 */
public interface I18NConstants
{
	/**
	 * Minimal number of characters for {@link InformationT} BUT_KEY.
	 */
	int KEY_MINIMUM_LENGTH = 5;

	/**
	 * Maximal number of characters for languages, {@link InformationT} texts (BUT_KEY, BUT_TEXT,
	 * BUT_KLIPPEN).
	 */
	int KEY_MAXIMUM_LENGTH = 400;

}
