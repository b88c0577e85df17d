package ch.ipi.esv.util.type;

/**
 * Common ancestor for {@link Metadata} objects.
 *
 * @param <S>
 *            the element being described by this metadata object
 */
public interface Metadata<S> {}
