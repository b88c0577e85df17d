package ch.ipi.esv.util.type.enums;

import ch.ipi.esv.util.type.language.Language;

/**
 * The common interface for {@link Language}-based enums.
 *
 */
public interface LanguageEnum extends ValueBasedEnum<Language>, Language {

	/**
	 * This overload takes an ISO language code String, beside the inherited overload that takes a
	 * Language.
	 */
	LanguageEnum valueToEnum(String isoLanguageCode);
}
