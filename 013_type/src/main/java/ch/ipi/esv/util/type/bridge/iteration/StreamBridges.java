package ch.ipi.esv.util.type.bridge.iteration;

import ch.ipi.esv.util.type.CloseHandlerSupport;
import ch.ipi.esv.util.type.collection.IPILists;
import ch.ipi.esv.util.type.collection.ItemCollecting;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.Validate;

/**
 * Factories and default implementations for StreamBridge that cannot be instantiated.
 */
public class StreamBridges {
	private StreamBridges() {};

	/**
	 * Each call returns a new builder with its own contents.
	 */
	public static <T> DefaultStreamBridgeBuilder<T> builder() {
		return new DefaultStreamBridgeBuilder<>();
	}

	/**
	 * Simple Implementation variant which collects the stream contents
	 * into a safe list builder
	 *
	 * @param <T> the element type of the stream contents
	 */
	public static class DefaultStreamBridgeBuilder<T>
		implements StreamBridge.StreamBridgeBuilder<T>,
		ItemCollecting<T, DefaultStreamBridgeBuilder<T>> {

		/**
		 * Every accept, add and addAll variant delegates to this one list builder.
		 */
		private final IPILists.SafeListBuilder<T> contents =
			new IPILists.SafeListBuilder<>();

		/** {@inheritDoc} */
		@Override public void accept(T t) {
			this.contents.accept(t);
		}

		/** {@inheritDoc} */
		@Override
		public DefaultStreamBridgeBuilder<T> add(T item) {
			this.contents.add(item);
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public DefaultStreamBridgeBuilder<T> add(T... items) {
			this.contents.add(items);
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public DefaultStreamBridgeBuilder<T> addAll(Iterable<? extends T> items) {
			this.contents.addAll(items);
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public DefaultStreamBridgeBuilder<T> addAll(Iterator<? extends T> items) {
			this.contents.addAll(items);
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public DefaultStreamBridgeBuilder<T> addAll(Splitrable<? extends T> items) {
			this.contents.addAll(items);
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public DefaultStreamBridgeBuilder<T> addAll(Splitr<? extends T> items) {
			this.contents.addAll(items);
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public StreamBridge<T> build() {
			// The stream reads this builder's contents only once, in its constructor.
			return new SafeListStream<>(this);
		}
	}

	/**
	 * A {@link StreamBridge} over a list which is safe to share. Only an
	 * {@link ImmutableList} or a {@link CopyOnWriteArrayList} is accepted as contents.
	 *
	 * <p>The creator has to ensure that the list given to the stream is
	 * effectively immutable.
	 *
	 * <p>Closing is synchronized.
	 */
	public static class SafeListStream<T>
			extends CloseHandlerSupport<StreamBridge<T>>
			implements StreamBridge<T> {

		private final List<T> safeList;

		protected SafeListStream(DefaultStreamBridgeBuilder<T> builder) {
			this.safeList = builder.contents.build();
			// Validate.isTrue throws IllegalArgumentException if the built list is any other list
			// type.
			Validate.isTrue(
				this.safeList instanceof ImmutableList
				|| this.safeList instanceof CopyOnWriteArrayList,
				"only ImmutableList and CopyOnWriteArrayList allowed");
		}

		/** {@inheritDoc} */
		@Override
		public Iterator<T> iterator() {
			return this.safeList.iterator();
		}

		/** {@inheritDoc} */
		@Override
		public Splitr<T> spliterator() {
			// IMMUTABLE, in java.util.Spliterator flag values
			int characteristics = 0x400;

			// Only ImmutableList gets NONNULL, because it rejects null elements while
			// CopyOnWriteArrayList accepts them.
			if (this.safeList instanceof ImmutableList) {
				// NONNULL, in java.util.Spliterator flag values
				characteristics |= 0x100;
			}
			// Each call gives a new splitr over the whole list, independent of earlier ones.
			return Splitrs.forList(this.safeList, characteristics);
		}

		/** runs the base close, rethrowing failures unchecked */
		@Override
		public synchronized void close() {
			try {
				super.close();
			} catch (Exception e) {
				// Throwables.propagate rethrows unchecked throwables as they are and wraps checked
				// ones in RuntimeException, so close never throws checked.
				Throwables.propagate(e);
			}
		}
	}
}
