package ch.ipi.esv.util.type.enums;

/**
 * The common interface for {@link Character}-based enums with a {@code null} {@link Object}.
 * 
 */
public interface NullableCharacterEnum extends CharacterEnum, NullableValueBasedEnum<Character> {

}
