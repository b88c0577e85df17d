package ch.ipi.esv.util.type.delegate;

/**
 * Marks a service request that should be tried again.
 * 
 */
public class TryAgainSolicitation extends Exception {

	private static final long serialVersionUID = -352817487L;

	/**
	 * Marks the service instance as unsuitable.
	 * 
	 * @param cause the reason why the service instance is unsuitable.
	 */
	public TryAgainSolicitation(Throwable cause) {
		// The cause is the failure that made the current service instance unusable.
		super(cause);
	}
}
