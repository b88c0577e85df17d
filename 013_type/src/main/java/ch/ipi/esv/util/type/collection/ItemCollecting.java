/*
 * Declares a fluent sink for items of type T: each add method takes one item, an array or a source
 * of items and returns C, the implementing type itself, so calls chain.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.bridge.function.Consu;
import ch.ipi.esv.util.type.bridge.iteration.Splitr;
import ch.ipi.esv.util.type.bridge.iteration.Splitrable;

import java.util.Iterator;

import javax.annotation.Nonnull;

public interface ItemCollecting<T, C extends ItemCollecting<T, C>> extends Consu<T> {

	@Nonnull
	public C add(T item);

	@Nonnull
	public C add(@SuppressWarnings("unchecked") T... items);

	@Nonnull
	public C addAll(Iterable<? extends T> items);

	@Nonnull
	public C addAll(Iterator<? extends T> items);

	@Nonnull
	public C addAll(Splitrable<? extends T> items);

	@Nonnull
	public C addAll(Splitr<? extends T> items);
}
