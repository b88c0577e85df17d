package ch.ipi.esv.util.type.annotation;

/**
 * Selects which operations ignore a field; each constant states its own scope.
 */
public enum Skip {
    /**
     * Indicates that the field must be completely ignored while comparing instances.
     */
    EVERYTHING,
    /**
     * Indicates that the field must be ignored while comparing instances for equality.
     */
    EQUALITY,
    /**
     * Indicates that the field must be ignored while converting instances to string.
     */
    TO_STRING,
}
