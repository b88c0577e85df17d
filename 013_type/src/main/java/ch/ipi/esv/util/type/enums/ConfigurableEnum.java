package ch.ipi.esv.util.type.enums;

/**
 * The common interface for configurable enums.
 * <p>
 * Some enums are not just representing an enumeration of constants, but configurable enums
 * where instances can be initialized via constructor.
 * </p>
 *
 * @param <T> the value type of the configurable enum.
 */
public interface ConfigurableEnum<T> extends ValueBasedEnum<T> {

    /**
     * Returns the value of this configurable {@link Enum}.
     * 
     * @return the within the configurable {@link Enum} configured value.
     */
	@Override
	T getValue();
}
