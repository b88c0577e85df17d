package ch.ipi.esv.util.type.sampling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnegative;

/**
 * dispenses elements as requested and can be used to draw samples of elements
 * <p>
 * supports repeated "infinite" random sampling and "set sampling" (i.e. sampling from the underlying
 * elements without repetitions)
 */
public abstract class AbstractRandomSequence<T>
	implements RandomSequence<T>
{

	protected final List<T> elements;
	protected final int maxIndex;
	protected final Random rnd;
	private final int distinctSize;

	/**
	 * @param rnd
	 *            the randomizer to draw indexes from (shared externally)
	 * @param elements
	 *            to be dispensed
	 */
	protected AbstractRandomSequence(final Random rnd, final List<? extends T> elements) {
		this.rnd = rnd;
		// A private copy, so later changes to the caller's list do not affect this sequence.
		this.elements = new ArrayList<T>(elements);
		if (this.elements.isEmpty()) {
			throw new IllegalArgumentException("no elements provided");
		}
		this.maxIndex = this.elements.size()-1;
		// Counts distinct elements by equals and hashCode, so duplicates in the input lower this
		// number.
		this.distinctSize = new HashSet<>(this.elements).size();
	}

	@Override
	public int getDistinctSize() {
		return distinctSize;
	}

	@Override
	public Iterator<T> iterator() {
		// Returns this object itself, so all iterators share one state. Since hasNext is always
		// true, a for-each loop never ends without a break.
		return this;
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public T next() {
		return
				elements
				.get(sanitizeIndex(determineNextIndex()));
	}

	@Override
	public List<T> take(@Nonnegative final int n) {
		// Negative n is rejected here, whereas takeSet returns an empty set for it.
		if (n < 0) {
			throw new IllegalArgumentException();
		}
		final List<T> result = new ArrayList<T>(n);
		for (int i = 0; i < n; i++) {
			result.add(next());
		}
		return result;
	}

	@Override
	public Set<T> takeSet(@Nonnegative final int n) {
		if (n > getDistinctSize()) {
			throw new IllegalArgumentException("requested more elements than available");
		} else if (n > 0){
			final Set<T> result = new LinkedHashSet<T>(n);
			// Repeated draws are discarded until n distinct elements are collected. The
			// LinkedHashSet keeps them in draw order.
			while (result.size()<n) {
				result.add(next());
			}
			return result;
		} else {
			return Collections.emptySet();
		}
	}

	@Override
	public Set<T> takeSetOfRandomSize(final Random rnd, @Nonnegative final double gaussianDamper) {
		final double available = distinctSize;
		final double scaling = available/gaussianDamper;
		// The size uses the given rnd, while the elements use the field. For example, 10 distinct
		// elements with damper 2 give scaling 5, and a draw of -1.3 yields size 6.
		final int takeSize = (int) (scaling * Math.abs(rnd.nextGaussian()));
		return takeSet(Math.min(takeSize, distinctSize));
	}

	protected abstract int determineNextIndex();

	/** clamps the index into the valid range of elements */
	private int sanitizeIndex(final int index) {
		if (index<0) {
			return 0;
		} else if (index>maxIndex) {
			return maxIndex;
		} else {
			return index;
		}
	}

}
