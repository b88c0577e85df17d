/*
 * Exception that carries a cause only as text: the public constructors flatten an optional
 * message, an optional exception number and the cause's stack trace into one message string, and
 * the cause reference itself is dropped. Each public constructor goes through buildMessage and
 * then the private constructor, while fromString keeps a given string as is.
 * GlobalException.initCause wraps any cause that is not already a GlobalCause in one of these.
 */
package ch.ipi.esv.util.global;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class GlobalCause extends Exception {
	public static final long NUMBER_NOT_SET = -1;
	private static final long serialVersionUID = -1355919596L;
	/**
	 * Read once when the class loads; true selects the root-cause-first trace joined by newlines,
	 * false the plain full stack trace text.
	 */
	private static final boolean PORTABLE_STACKTRACE = Tunables.getBoolean(GlobalCause.class, "portable_stacktrace", true);
	private final long exceptionNumber;


	public GlobalCause(Throwable cause) {
		this("", cause, NUMBER_NOT_SET);
	}

	public GlobalCause(Throwable cause, long exceptionNumber) {
		this("", cause, exceptionNumber);
	}

	public GlobalCause(String message, Throwable cause, long exceptionNumber) {
		this(buildMessage(message, cause, exceptionNumber), exceptionNumber);
	}

	@Nonnull
	public static GlobalCause fromString(String formattedMessage) {
		return new GlobalCause(Objects.toString(formattedMessage), NUMBER_NOT_SET);
	}

	private GlobalCause(String formattedMessage, long exceptionNumber) {
		// A null cause is passed on purpose, so getCause() yields null and Throwable rejects any
		// later initCause call.
		super(formattedMessage, null);
		this.exceptionNumber = exceptionNumber;
	}

	/**
	 * Example: message "x", number 7 and no cause give "x\n[exceptionNumber=7, ]"; with a cause,
	 * the trace and any suppressed class names sit between "///" markers inside the brackets.
	 */
	private static String buildMessage(String message, Throwable cause, long exceptionNumber) {
		final StringBuilder msg = new StringBuilder();
		if(message != null && !message.isEmpty()) {
			msg.append(message);
			msg.append('\n');
		}
		msg.append('[');
		if(exceptionNumber != NUMBER_NOT_SET) {
			msg.append(String.format("exceptionNumber=%d, ", exceptionNumber));
		}
		if(cause != null) {
			msg.append("cause=\n///");
			msg.append(PORTABLE_STACKTRACE ? StringUtils.join(ExceptionUtils.getRootCauseStackTrace(cause), '\n') : ExceptionUtils.getStackTrace(cause));
			msg.append('\n');
			final Throwable[] suppressed = cause.getSuppressed();
			if(suppressed.length > 0) {
				msg.append("--- suppressed:\n");
				for(Throwable s : suppressed) {
					msg.append(s.getClass().getName());
					msg.append('\n');
				}
			}
			msg.append("///");
		}
		msg.append(']');
		return msg.toString();
	}

	/**
	 * Returns the exception number. This number can be used to identify the exception (especially in logs)
	 * @return an exception number or <t>NUMBER_NOT_SET</t> if no exception number has been set
	 */
	public long getExceptionNumber() {
		return exceptionNumber;
	}
}
