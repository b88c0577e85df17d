package ch.ipi.esv.util.type.sampling;

import java.util.List;
import java.util.Random;

/**
 * dispenses the specified elements at random, each with equal probability
 * <p>
 * repeated calls iterating all elements yield different results <br/>
 * this may be useful to obtain tests results that become more certain over time (the more different results (or equality of results) are encountered by using this iterator)
 */
public class UniformRandomSequence<T>
	extends AbstractRandomSequence<T>
{

	/**
	 * Set after the super constructor has copied the elements.
	 */
	private final int randomUpperLimit = this.elements.size();

	/**
	 * @param rnd
	 *            the randomizer to draw indexes from (shared externally)
	 * @param elements
	 *            to be dispensed
	 */
	private UniformRandomSequence(final Random rnd, final List<? extends T> elements) {
		super(rnd, elements);
	}

	public static <T> UniformRandomSequence<T> of(final List<T> elements, final Random rnd) {
		return new UniformRandomSequence<T>(rnd, elements);
	}

	public static <T> UniformRandomSequence<T> of(final List<T> elements) {
		return of(elements, new Random());
	}

	@Override
	protected int determineNextIndex() {
		// nextInt gives 0 to size-1, so the clamping in next never changes this index.
		return rnd.nextInt(randomUpperLimit);
	}

	@Override
	public String toString() {
		return "UniformRandomSequence"+elements.toString();
	}

}
