/*
 * Builds singly linked lists of cons cells, each holding a head value and a tail that may be null.
 * A null reference stands for the empty list, so no cell is ever empty. Lists are built back to
 * front: the items are reversed and each one is wrapped around the previous result, which leaves
 * the first item at the front. Positional List operations rely on an array-backed copy of each
 * chain, kept in a shared cache with weak keys. Once that copy exists, size, get and indexOf read
 * it instead of walking the cells. Serialization swaps a chain for a flat array of its items in
 * reverse, and rebuilds the cells when read back.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.annotation.Constant;
import ch.ipi.esv.util.type.builder.Builder;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.Validate;

public class SingleLinkedLists {
	private SingleLinkedLists() {
	}

	protected static abstract class AbstractSingleLinked<T, L extends AbstractSingleLinked<T, L>>
			extends
			AbstractCollection<T>
			implements
			Supplier<T>,
			Serializable,
			Sequence<T> {
		private static final long							serialVersionUID			= 54491265726L;
		/**
		 * Because the keys are weak, a copy lives only as long as its chain is reachable. Guava
		 * compares weak keys by identity, so two equal chains each get their own copy. The loader
		 * copies the items in iteration order.
		 */
		@SuppressWarnings("unchecked")
		private static final LoadingCache<AbstractSingleLinked<?, ?>, List<?>>	RANDOM_ACCESS_CACHE	= IPICaches.builder()
																														.weakKeys()
																														.build(new CacheLoader<AbstractSingleLinked<?, ?>, List<?>>() {
																															@Override
																															@SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "type is known")
																															public List<?> load(AbstractSingleLinked<?, ?> l)
																																	throws Exception {
																																return IPILists
																																		.<Object>safeList()
																																		.addAll(l.iterator())
																																		.build();
																															}
																														});

		/**
		 * Null is the empty list here, so a copy that yields null is turned into a
		 * NullPointerException carrying this message.
		 */
		@Nonnull
		public static <T, L extends AbstractSingleLinked<T, L>> L ensureNotEmpty(@Nullable final L l) {
			return Validate.notNull(l, "can not be empty");
		}

		/**
		 * The first call walks the chain once to build and cache the copy; later calls reuse it.
		 */
		@Nonnull
		public List<T> asRandomAccess() {
			return Casting.cast(RANDOM_ACCESS_CACHE.getUnchecked(this));
		}

		/**
		 * Returns only a copy that is already cached and never builds one, so callers can walk the
		 * chain instead of allocating.
		 */
		@CheckForNull
		protected List<T> asRandomAccessOrNull() {
			return Casting.cast(RANDOM_ACCESS_CACHE.getIfPresent(this));
		}

		@Override
		public Seq.SeqIterator<T> iterator() {
			return Seq.iterator(this);
		}

		/**
		 * Always false, because a cell exists only to hold an item; the empty list is null.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public int size() {
			// Without a cached copy, the count is taken by walking every cell.
			final List<T> cached = asRandomAccessOrNull();
			return cached == null ? Seq.count(this) : cached.size();
		}

		@Override
		public boolean equals(final Object o) {
			return Seq.equals(this, o);
		}

		@Override
		public int hashCode() {
			return Seq.hash(this);
		}
	}

	protected static abstract class AbstractSingleLinkedListBuilder<T, L extends AbstractSingleLinked<T, L>, B extends AbstractSingleLinkedListBuilder<T, L, B>>
			extends
			IPIConsumers.AbstractArrayBasedItemCollecting<T, B>
			implements
			Builder<L> {

		private static final int DEFAULT_INITIAL_CAPACITY = 4;

		public AbstractSingleLinkedListBuilder() {
			this(DEFAULT_INITIAL_CAPACITY);
		}

		public AbstractSingleLinkedListBuilder(final int expectedSize) {
			super(expectedSize);
		}

		/**
		 * For collected items a, b, c this gives the array [c, b, a]. Prepending the entries in
		 * that order rebuilds a, b, c.
		 */
		@Nonnull
		@SuppressWarnings("unchecked")
		protected T[] getReversedContents() {
			return Casting.cast(Lists.reverse(getContentsList()).toArray());
		}

	}

	@Nonnull
	public static <T> ConsBuilder<T> cons() {
		return new ConsBuilder<>();
	}

	@Nonnull
	public static <T> Cons<T> cons(@Nullable final T item) {
		return new Cons<>(item, null);
	}

	/**
	 * cons(1, 2, 3) gives the chain 1, 2, 3.
	 */
	@Nonnull
	@SafeVarargs
	public static <T> Cons<T> cons(@Nullable final T head, final T headOfTail, final T... tailOfTail) {
		return cons(head, Lists.asList(headOfTail, tailOfTail));
	}

	@Nonnull
	public static <T> Cons<T> cons(@Nullable final T head, @Nullable final Iterable<? extends T> tail) {
		// A tail that is already a Cons is shared rather than copied. A null or empty tail gives a
		// single cell.
		return new Cons<>(head, Cons.nullableCopyOf(tail));
	}

	/**
	 * Each element of reversedHeads becomes the new front. For reversedHeads [3, 2] and tail [4],
	 * the result goes [4], then [3, 4], then [2, 3, 4]. The method returns null when both inputs
	 * are empty.
	 */
	@CheckForNull
	public static <T> Cons<T> consAll(final Iterable<? extends T> reversedHeads,
			@Nullable final Iterable<? extends T> tail) {
		Cons<T> result = Cons.nullableCopyOf(tail);
		for (final T item : reversedHeads) {
			result = new Cons<>(item, result);
		}
		return result;
	}

	/**
	 * A null head is an ordinary item. A null tail marks the last cell.
	 */
	@ThreadSafe
	public static class Cons<T>
			extends AbstractSingleLinked<T, Cons<T>>
			implements
			List<T> {
		private static final long		serialVersionUID	= 54491265726L;
		@CheckForNull
		private final T			head;
		@CheckForNull
		private final Cons<T>	tail;

		protected Cons(@Nullable final T head, @Nullable final Cons<T> tail) {
			this.head = head;
			this.tail = tail;
		}

		/**
		 * Serialization writes the flat ConsSerialForm instead of the nested cells.
		 */
		@Nonnull
		private Object writeReplace() {
			return new ConsSerialForm<>(this);
		}

		@Nonnull
		public static <T> Cons<T> copyOf(final Iterable<? extends T> items) {
			return ensureNotEmpty(nullableCopyOf(items));
		}

		/**
		 * Items are buffered in a builder first, because a cell chain can only be grown from its
		 * end backwards. An empty iterator ends in the ensureNotEmpty failure.
		 */
		@Nonnull
		public static <T> Cons<T> copyOf(final Iterator<? extends T> items) {
			final ConsBuilder<T> b = cons();
			b.addAll(items);
			return b.build();
		}

		/**
		 * A Cons is returned as is. A List is walked backwards through its reversed view, with no
		 * buffering. Any other iterable is buffered through the builder. The result is null for a
		 * null input or an empty list.
		 */
		@CheckForNull
		protected static <T> Cons<T> nullableCopyOf(@Nullable final Iterable<? extends T> items) {
			if (items instanceof Cons) {
				return Casting.cast(items);
			}
			if (items instanceof List) {
				/**
				 * in case of lists, we can with context information create the items in reverse order avoiding
				 * a lot the intermediate heap  garbage and having a optimum data structure
				 */
				return consAll(Lists.reverse(Casting.<List<T>>cast(items)), null);
			}
			return items == null ? null : copyOf(items.iterator());
		}

		@Override
		public T get() {
			return head;
		}

		@Override
		public T getFirst() {
			return head;
		}

		@Override
		public Sequence<T> getRest() {
			return tail;
		}

		@Override
		public T get(final int index) {
			// A cached copy does its own bounds checks. Otherwise a negative index is rejected
			// before the chain is walked from the front, which takes time proportional to the
			// index.
			final List<T> cached = asRandomAccessOrNull();
			if (cached != null) {
				return cached.get(index);
			}
			if (index < 0) {
				throw new IndexOutOfBoundsException();
			}
			return Seq.nth(index, this);
		}

		@Override
		public int indexOf(final Object o) {
			final List<T> cached = asRandomAccessOrNull();
			if (cached != null) {
				return cached.indexOf(o);
			}
			// Matching uses equals, and the result is -1 when no item matches.
			return Iterators.indexOf(this.iterator(), Predicates.equalTo(o));
		}

		@Override
		public int lastIndexOf(final Object o) {
			// lastIndexOf, subList and the list iterators always build the cached copy if it is
			// missing.
			return asRandomAccess().lastIndexOf(o);
		}

		@Override
		public List<T> subList(final int fromIndex, final int toIndex) {
			return asRandomAccess().subList(fromIndex, toIndex);
		}

		@Override
		public ListIterator<T> listIterator() {
			return listIterator(0);
		}

		@Override
		public ListIterator<T> listIterator(final int index) {
			return asRandomAccess().listIterator(index);
		}

		/**
		 * The positional mutators all throw.
		 */
		@Override
		public boolean addAll(final int index, final Collection<? extends T> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(final int index, final T element) {
			throw new UnsupportedOperationException();
		}

		@Override
		public T set(final int index, final T element) {
			throw new UnsupportedOperationException();
		}

		@Override
		public T remove(final int index) {
			throw new UnsupportedOperationException();
		}
	}

	public static class ConsBuilder<T>
			extends
			AbstractSingleLinkedListBuilder<T, Cons<T>, ConsBuilder<T>> {
		public ConsBuilder() {
			super();
		}

		public ConsBuilder(final int expectedSize) {
			super(expectedSize);
		}

		/**
		 * The collected list is already in order; Cons.copyOf walks its reversed view to build the
		 * chain.
		 */
		@Nonnull
		@Override
		public Cons<T> build() {
			// items are in correct order
			return Cons.copyOf(getContentsList());
		}
	}

	/**
	 * Holds the items in reverse so that readResolve can prepend them in array order. For the
	 * chain a, b, c the array is [c, b, a], and readResolve builds c, then b, c, then a, b, c.
	 */
	private static class ConsSerialForm<T> implements Serializable {
		@Constant
		private static final long	serialVersionUID	= 1L;
		private final T[]			reversedItems;

		@SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "type is known")
		ConsSerialForm(final Cons<T> cons) {
			// Here cons() is the static builder factory. It iterates the chain being serialized.
			this.reversedItems = Casting.cast(cons().addAll(cons.iterator()).getReversedContents());
		}

		Object readResolve() {
			Cons<T> result = null;
			for (final T item : reversedItems) {
				result = new Cons<>(item, result);
			}
			return result;
		}
	}

}
