package ch.ipi.esv.util.type.enums;

/**
 * The common interface for value based {@link Character}.
 * 
 */
public interface CharacterEnum extends ValueBasedEnum<Character> {

}
