package ch.ipi.esv.util.type.enums;

/**
 * The common interface for {@link CharSequence}.
 *
 * @param <C> the {@link CharSequence} type.
 */
public interface CharSequenceEnum<C extends CharSequence> extends ValueBasedEnum<C> {

}
