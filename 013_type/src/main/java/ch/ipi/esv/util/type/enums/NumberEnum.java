package ch.ipi.esv.util.type.enums;

/**
 * The common interface for {@link Number}-based enums.
 * 
 * @param <N> the {@link Number} type.
 */
public interface NumberEnum<N extends Number> extends ValueBasedEnum<N> {

}
