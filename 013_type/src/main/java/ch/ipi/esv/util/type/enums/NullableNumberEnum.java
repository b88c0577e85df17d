package ch.ipi.esv.util.type.enums;

/**
 * The common interface for {@link Number}-based enums.
 * 
 * @param <N> the {@link Number} type.
 */
public interface NullableNumberEnum<N extends Number> extends NumberEnum<N>, NullableValueBasedEnum<N> {

}
