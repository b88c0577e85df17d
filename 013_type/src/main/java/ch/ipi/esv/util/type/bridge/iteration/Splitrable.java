package ch.ipi.esv.util.type.bridge.iteration;

import javax.annotation.Nonnull;

/**
 * An object as a source for a {@link Splitr}
 * analog for {@link java.lang.Iterable}
 * @param <T> type elements produced by the {@link Splitr}
 */
public interface Splitrable<T> {

	/** provide a suitable splitr instance */
	@Nonnull Splitr<T> spliterator();
}
