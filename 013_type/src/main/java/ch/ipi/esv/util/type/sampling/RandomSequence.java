package ch.ipi.esv.util.type.sampling;

import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * see {@link AbstractRandomSequence}
 */
public interface RandomSequence<T>
	extends Iterable<T>, Iterator<T>
{

	/**
	 * The number of distinct underlying elements by equals; takeSet rejects any larger request.
	 * The sequence is its own endless iterator.
	 */
	@Nonnegative
	int getDistinctSize();

	/**
	 * may use underlying elements more than once
	 *
	 * @param n number of elements to return
	 * @return (fixed-size) list of drawn elements
	 */
	@Nonnull Iterable<T> take(@Nonnegative int n);

	/**
	 * <strong>sampling</strong> implementations must not use any element more
	 * than once within one call
	 *
	 * @param n number of elements to return
	 * @return (fixed-size) set of drawn elements
	 */
	@Nonnull Set<T> takeSet(@Nonnegative int n);

	/**
	 * <strong>sampling</strong> add random restriction of number of elements to
	 * return
	 *
	 * @param rnd randomizer
	 * @param gaussianDamper size of return tends to be the smaller, the higher the number (1, 2, 3 etc.)
	 * @return (fixed-size) set of drawn elements
	 */
	@Nonnull Set<T> takeSetOfRandomSize(Random rnd, @Nonnegative double gaussianDamper);

}
