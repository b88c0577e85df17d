package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.builder.Builder;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IPISets
{

	private IPISets()
	{

	}


	@CheckForNull
	public static <T> Set<T> toSet(@Nullable Iterable<? extends T> items)
	{
		// Null in gives null out. Otherwise the result is a new mutable HashSet.
		return items == null ? null : Sets.newHashSet(items);
	}


	/**
	 * Provides a builder for {@code null}-safe(ish) sets. The returned set is guaranteed to be non-null, but might contain
	 * {@code null} values should any be added of course.
	 */
	@Nonnull
	public static <T> SafeSetBuilder<T> safeSet()
	{
		return new SafeSetBuilder<>();
	}


	@Nonnull
	public static <T> SafeSetBuilder<T> safeSet(int expectedSize)
	{
		return new SafeSetBuilder<>(expectedSize);
	}


	public static class SafeSetBuilder<T> extends IPIConsumers.AbstractArrayBasedItemCollecting<T, SafeSetBuilder<T>>
			implements Builder<Set<T>>
	{
		/**
		 * Used when no expected size is given.
		 */
		private static final int DEFAULT_INITIAL_CAPACITY = 4;


		public SafeSetBuilder()
		{
			this(DEFAULT_INITIAL_CAPACITY);
		}


		public SafeSetBuilder(int expectedSize)
		{
			super(expectedSize);
		}


		@Override
		public Set<T> build()
		{
			// ImmutableSet#copyOf() throws on null elements,
			// so we check whether null values exist in the first place
			List<T> l = getContentsList();
			// Null-containing content becomes a mutable CopyOnWriteArraySet, otherwise an
			// immutable set. Either way duplicates are dropped.
			return Iterables.any(l, Predicates.<T> isNull()) ? Sets.newCopyOnWriteArraySet(l)
					: ImmutableSet.copyOf(l);
		}

	}
}
