package ch.ipi.esv.util.type.enums;

import ch.ipi.esv.util.type.language.Language;

/**
 * The common interface for {@link Language}-based {@link Enum}s with a {@code null} {@link Object}.
 *
 */
public interface NullableLanguageEnum extends LanguageEnum, NullableValueBasedEnum<Language> {

}
