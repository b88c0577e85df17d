/*
 * GlobalException subtype with no state of its own; each constructor forwards unchanged to the
 * GlobalException constructor of the same shape, including the list forms that carry several
 * messages.
 */
package ch.ipi.esv.util.global;

import java.util.List;

public class GlobalIllegalArgumentException extends GlobalException {
	private static final long serialVersionUID = 80725655L;

	/**
	 * Implicitly calls super(), giving a single message with the default key.
	 */
	public GlobalIllegalArgumentException() {
	}

	public GlobalIllegalArgumentException(final Throwable cause) {
		super(cause);
	}

	public GlobalIllegalArgumentException(final GlobalMessage globalMessage) {
		super(globalMessage);
	}

	/**
	 * The list is kept as given, not copied; a null or empty list makes the superclass throw
	 * IllegalArgumentException.
	 */
	public GlobalIllegalArgumentException(final List<GlobalMessage> globalMessages) {
		super(globalMessages);
	}

	public GlobalIllegalArgumentException(final GlobalMessage globalMessage, final Throwable cause) {
		super(globalMessage, cause);
	}

	public GlobalIllegalArgumentException(final List<GlobalMessage> globalMessages, final Throwable cause) {
		super(globalMessages, cause);
	}

	public GlobalIllegalArgumentException(final String messageKey) {
		super(messageKey);
	}

	public GlobalIllegalArgumentException(final String messageKey, final Throwable anyCause) {
		super(messageKey, anyCause);
	}

	/**
	 * The cause is wrapped in a GlobalCause whose message records exceptionNumber, so the number
	 * appears in the cause text.
	 */
	public GlobalIllegalArgumentException(final String messageKey, final Throwable anyCause, long exceptionNumber) {
		super(messageKey, anyCause, exceptionNumber);
	}

	public GlobalIllegalArgumentException(final String messageKey, final Object arguments) {
		super(messageKey, arguments);
	}

	public GlobalIllegalArgumentException(final String messageKey, final Object[] arguments) {
		super(messageKey, arguments);
	}

	public GlobalIllegalArgumentException(final String messageKey, final Object arguments, final Throwable anyCause) {
		super(messageKey, arguments, anyCause);
	}

	public GlobalIllegalArgumentException(final String messageKey, final Object[] arguments, final Throwable anyCause) {
		super(messageKey, arguments, anyCause);
	}
}
