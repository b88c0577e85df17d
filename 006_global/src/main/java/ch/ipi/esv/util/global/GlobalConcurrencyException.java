/*
 * Distinct GlobalException subtype that callers can catch on its own; each constructor forwards
 * its arguments unchanged to the GlobalException constructor of the same shape and adds no state.
 */
package ch.ipi.esv.util.global;

public class GlobalConcurrencyException extends GlobalException {

	private static final long serialVersionUID = -742199438L;

	/**
	 * Implicitly calls super(), which supplies a single message with the default key.
	 */
	public GlobalConcurrencyException() {
	}

	public GlobalConcurrencyException(Throwable cause) {
		super(cause);
	}

	public GlobalConcurrencyException(GlobalMessage globalMessage) {
		super(globalMessage);
	}

	public GlobalConcurrencyException(GlobalMessage globalMessage, Throwable cause) {
		super(globalMessage, cause);
	}

	public GlobalConcurrencyException(String key) {
		super(key);
	}

	public GlobalConcurrencyException(String key, Throwable cause) {
		super(key, cause);
	}

	/**
	 * causeId becomes the exception number of the GlobalCause that wraps cause.
	 */
	public GlobalConcurrencyException(String key, Throwable cause, long causeId) {
		super(key, cause, causeId);
	}

	public GlobalConcurrencyException(String key, Object arg) {
		super(key, arg);
	}

	public GlobalConcurrencyException(String key, Object[] args) {
		super(key, args);
	}

	public GlobalConcurrencyException(String key, Object arg, Throwable cause) {
		super(key, arg, cause);
	}

	public GlobalConcurrencyException(String key, Object[] args, Throwable cause) {
		super(key, args, cause);
	}
}
