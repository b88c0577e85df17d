package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.annotation.computation.Lazy;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Offers utility functions for {@link Range ranges} and the {@link DiscreteDomain discrete domains} they are
 * used with.
 */
public class IPIRanges
{

	public static final Function<Range<Integer>, ContiguousSet<Integer>> INT_RANGE_TO_CONTIGUOUS = IntRangeToContiguous.INSTANCE;


	private IPIRanges()
	/*
	 * Static methods only
	 */
	{
		// Prevent instantiation
	}


	/**
	 * Corresponds to {@link Range#closedOpen(Comparable, Comparable)} with arguments {@code [0, maxExclusive)}.
	 * 
	 * @throws IllegalArgumentException if {@code maxExclusive} is negative.
	 */
	@Nonnull
	public static Range<Integer> range(@Nonnegative int maxExclusive)
	{
		return range(0, maxExclusive);
	}


	/**
	 * Corresponds to {@link Range#closedOpen(Comparable, Comparable)} with arguments {@code [}{@code minInclusive,
	 * maxExclusive)}
	 * 
	 * @throws IllegalArgumentException if {@code maxExclusive} is less than
	 *         {@code minInclusive}.
	 */
	@Nonnull
	public static Range<Integer> range(int minInclusive, int maxExclusive)
	{
		// This throws IllegalArgumentException when maxExclusive < minInclusive, while equal
		// bounds give an empty range. For example, range(3) is [0, 3), which holds 0, 1 and 2.
		return Range.closedOpen(minInclusive, maxExclusive);
	}


	/**
	 * Provides a shortcut for {@link ContiguousSet#create(Range, DiscreteDomain) create(Range, integers())}.
	 */
	@Nonnull
	public static ContiguousSet<Integer> contiguous(Range<Integer> r)
	{
		return INT_RANGE_TO_CONTIGUOUS.apply(r);
	}

	private enum IntRangeToContiguous implements Function<Range<Integer>, ContiguousSet<Integer>>
	{
		INSTANCE;

		@Override
		public ContiguousSet<Integer> apply(final Range<Integer> r)
		{
			assert r != null;
			// Unbounded ends are limited by the integer domain's minimum and maximum.
			return ContiguousSet.create(r, DiscreteDomain.integers());
		}
	}


	@Lazy
	@Nonnull
	public static Iterable<Integer> concatContiguous(Iterable<? extends Range<Integer>> ranges)
	{
		// The contiguous sets are created only as the result is iterated.
		return Iterables.concat(IPIIterables.smartTransform(ranges, INT_RANGE_TO_CONTIGUOUS));
	}


	@Lazy
	@Nonnull
	public static <C extends Comparable<C>> Iterable<C> concatContiguous(
			final DiscreteDomain<C> domain, Iterable<? extends Range<C>> ranges)
	{
		return Iterables.concat(IPIIterables.smartTransform(ranges,
				new Function<Range<C>, Iterable<C>>() {

					@Override
					public Iterable<C> apply(final Range<C> r)
					{
						assert r != null;
						return ContiguousSet.create(r, domain);
					}

				}));
	}


	/**
	 * Identifies connected ranges within the domain {@code domain} for the values given in {@code
	 * items}.
	 * 
	 * @param domain the domain to use
	 * @param items the item collection whose ranges to identify
	 */
	@Nonnull
	public static <C extends Comparable<C>> RangeSet<C> findConnectedRanges(DiscreteDomain<C> domain,
			Iterable<? extends C> items)
	{
		RangeSet<C> ranges = TreeRangeSet.create();

		for (C item : items) {
			// Items already inside a known range, duplicates included, leave the set unchanged.
			if (ranges.rangeContaining(item) != null) {
				// already covered by a known range
				continue;
			}

			// get potential adjacencies left and right
			C prev = domain.previous(item);
			// previous and next return null at the domain's bounds, so no neighbour is looked up
			// there.
			C next = domain.next(item);
			Range<C> lower = prev == null ? null : ranges.rangeContaining(prev);
			Range<C> upper = next == null ? null : ranges.rangeContaining(next);

			// failing all, the item stands alone in its area
			if (lower == null && upper == null) {
				// For example, items 1, 3, 2 first give [1..1] and [3..3]. Then 2 finds both
				// neighbours and merges them into [1..3].
				ranges.add(Range.singleton(item));
				continue;
			}

			// lower does not exist, but upper does
			if (lower == null) {
				ranges.add(Range.closed(item, upper.upperEndpoint()));
				continue;
			}

			// upper does not exist, but lower does
			if (upper == null) {
				ranges.add(Range.closed(lower.lowerEndpoint(), item));
				continue;
			}

			// the rare case, where both exist
			ranges.add(Range.closed(lower.lowerEndpoint(), upper.upperEndpoint()));
		}

		// An immutable snapshot is returned, so callers cannot alter the working set.
		return ImmutableRangeSet.copyOf(ranges);
	}


	/**
	 * Gives the minimal representation of a <em>sequential</em> domain {@code seq}.
	 * 
	 * @param domain the domain to use
	 * @param maxRanges the maximum number of ranges allowed (zero or negative - no limitation)
	 * @param seq the sequence to compress
	 * @return the result range set possible under the given maximum
	 */
	@Nonnull
	public static <C extends Comparable<C>> Optional<List<Range<C>>>
			compressSequence(DiscreteDomain<C> domain, final int maxRanges, Iterator<? extends C> seq)
	{
		ImmutableList.Builder<Range<C>> ranges = ImmutableList.builder();

		if (seq.hasNext()) {
			boolean limited = maxRanges > 0;
			int n = 1;
			C low = seq.next();
			C high = low;
			while (seq.hasNext()) {
				C next = seq.next();
				// The input is treated as ascending, and a value extends the current run only if
				// it is the domain successor of high. At the domain maximum, next(high) is null
				// and the run closes.
				if (!next.equals(domain.next(high))) {
					ranges.add(Range.closed(low, high));
					// n counts the ranges including the still-open one, so exceeding the limit
					// returns absent early without consuming the rest of seq.
					n++;

					if (limited && n > maxRanges) {
						return Optional.absent();
					}

					low = next;
				}

				high = next;
			}

			ranges.add(Range.closed(low, high));
		}

		// Empty input yields an empty list. [1, 2, 3, 7, 8] yields [1..3] and [7..8], but with
		// maxRanges=1 it yields absent.
		return Optional.of(ranges.build());
	}


	/**
	 * Gives the minimal representation of a <em>sequential</em> domain {@code seq}.
	 * 
	 * @param maxRanges the maximum number of ranges allowed (zero or negative - no limitation)
	 * @param seq the sequence to compress
	 * @return the result range set possible under the given maximum
	 */
	@Nonnull
	public static Optional<List<Range<Integer>>> compressIntSequence(final int maxRanges, int... seq)
	{
		ImmutableList.Builder<Range<Integer>> ranges = ImmutableList.builder();

		final int len = seq.length;
		if (len > 0) {
			boolean limited = maxRanges > 0;
			int n = 1;
			int low = seq[0];
			int high = low;
			for (int i = 1; i < len; i++) {
				int next = seq[i];
				// For example, 4, 5, 9 gives [4..5] and [9..9]. A value equal to high does not
				// extend the run.
				if (!(next == high + 1)) {
					ranges.add(Range.closed(low, high));
					n++;
					if (limited && n > maxRanges) {
						return Optional.absent();
					}
					low = next;
				}
				high = next;
			}

			ranges.add(Range.closed(low, high));
		}

		return Optional.of(ranges.build());
	}

}
