package ch.ipi.esv.util.type.sampling;

import java.util.List;
import java.util.Random;

/**
 * dispenses specified elements at random, drawing central elements more often than remote ones
 * (gaussian distribution around the middle of the elements)
 */
public class GaussianSequence<T>
	extends AbstractRandomSequence<T>
{

	private static final double DEFAULT_CUTOFF = 4.0d;

	private final double scaling;
	/**
	 * Field initializers run after the super constructor, so elements is already populated here.
	 */
	private final double halfCount = elements.size()/2.0d;

	/**
	 * @param rnd
	 *            the randomizer to draw indexes from (shared externally)
	 * @param elements
	 *            to be dispensed
	 */
	private GaussianSequence(final Random rnd, final List<T> elements) {
		this(rnd, DEFAULT_CUTOFF, elements);
	}

	/**
	 * @param rnd
	 *            the randomizer to draw indexes from (shared externally)
	 * @param tailCutOff
	 *            sigma at which most outlying element is reached
	 * @param elements
	 *            to be dispensed
	 */
	private GaussianSequence(final Random rnd, final double tailCutOff, final List<? extends T> elements) {
		super(rnd, elements);
		// For example, 9 elements give halfCount 4.5 and, at cutoff 4, scaling 1.125.
		this.scaling = halfCount/tailCutOff;
	}

	public static <T> GaussianSequence<T> of(final List<T> elements, final Random rnd) {
		return new GaussianSequence<T>(rnd, elements);
	}

	public static <T> GaussianSequence<T> of(final List<T> elements) {
		return of(elements, new Random());
	}

	@Override
	protected int determineNextIndex() {
		final double z = rnd.nextGaussian();
        // With 9 elements, z=0 gives index 4 and z=4 gives 9, clamped to 8. Anything beyond the
        // cutoff lands on an edge element.
        return (int) (halfCount + scaling*z);
	}

	@Override
	public String toString() {
		return "GaussianSequence"+elements.toString();
	}

}
