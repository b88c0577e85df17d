package ch.ipi.esv.util.type.delegate;

/**
 * Marks a service result access timeout.
 * 
 * 
 */
public class ServiceTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1020635548L;

	/** the undelivered service request's ID */
	private final long requestId;

	/**
	 * Marks the request defined by {@code id} as timed out.
	 * 
	 * @param id
	 *            the value of the timing out request.
	 * @param serviceName
	 *            the name of the timing out service.
	 */
	public ServiceTimeoutException(long id, String serviceName) {
		// The message names only the service. The request ID is kept separately.
		super(serviceName + " timeout");
		
		this.requestId = id;
	}

	/**
	 * Returns the value of request which generated this exception.
	 * 
	 * @return the timeout request's id.
	 */
	public long getRequestId() {
		return requestId;
	}
}
