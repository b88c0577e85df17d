package ch.ipi.esv.util.type.bridge.iteration;

import ch.ipi.esv.util.type.bridge.function.Consu;

import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nonnull;

/**
 * central location for some common splitr creation methods
 */
public class Splitrs {

	/**
	 * Holds only static factories and cannot be instantiated.
	 */
	private Splitrs() {}

	/**
	 * generate a splitr from an existing list
	 * @param items the list with the items
	 * @param characteristics additional characteristics of the list, combined with
	 *        the default ones of the splitr
	 * @param <T> item type
	 * @return instance of the new splitr
	 */
	@Nonnull public static <T> Splitr<T> forList(
		List<? extends T> items,
		int characteristics) {
		return new ListSplitr<>(items, characteristics);
	}

	/**
	 * implementation of a splitr based on a list
	 * @param <T> list item type
	 */
	public static class ListSplitr<T> implements Splitr<T> {
		/** ORDERED | SIZED | SUBSIZED, in java.util.Spliterator flag values */
		private static final int DEFAULT_CHARACTERISTICS = 0x4050;

		private final int characteristics;

		private List<? extends T> items;
		private ListIterator<? extends T> it;
		private long remaining;

		/**
		 * instantiate
		 * @param items the list with the items
		 * @param characteristics additional characteristics, combined with the default ones
		 */
		public ListSplitr(List<? extends T> items, int characteristics) {
			this.items = items;
			this.remaining = items.size();
			this.it = items.listIterator();
			// Bitwise OR lets callers add flags but never clear ORDERED, SIZED or SUBSIZED.
			this.characteristics = DEFAULT_CHARACTERISTICS | characteristics;
		}

		/** {@inheritDoc} */
		@Override public int characteristics() {
			return this.characteristics;
		}

		/** {@inheritDoc} */
		@Override
		public long estimateSize() {
			return this.remaining;
		}

		/** {@inheritDoc} */
		@Override
		public long getExactSizeIfKnown() {
			// The list size is known exactly, so this matches estimateSize.
			return this.remaining;
		}

		/** {@inheritDoc} */
		@Override
		public boolean tryAdvance(Consu<? super T> action) {
			boolean canAdvance = this.it.hasNext();
			if (!canAdvance) {
				return false;
			}
			final T next = it.next();
			// The item is taken before the action runs, so the count matches the iterator even if
			// the action throws.
			this.remaining--;
			action.accept(next);
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public void forEachRemaining(Consu<? super T> action) {
			// This loop consumes every remaining item, so the count drops to zero.
			this.remaining = 0;
			while (it.hasNext()) {
				action.accept(it.next());
			}
		}

		/** {@inheritDoc} */
		@Override
		public Splitr<T> trySplit() {
			final int next = it.nextIndex();
			final int total = items.size();
			final int rem = total - next;
			// Fewer than two unconsumed items cannot be split, so null is returned.
			if (rem < 2) {
				return null;
			}
			// Splits only the unconsumed tail, with next 2 and total 7: rem 5, prefix gets indexes
			// 2..3, this keeps 4..6.
			final int newStart = next + (rem / 2);
			final ListSplitr<T> prefix =
				new ListSplitr<>(items.subList(next, newStart), characteristics);
			// items becomes a view of the suffix, so later splits index from zero within it.
			this.items = items.subList(newStart, total);
			// continue on the remaining suffix only
			this.it = items.listIterator();
			this.remaining = items.size();
			return prefix;
		}
	}
}
