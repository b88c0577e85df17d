package ch.ipi.esv.util.global;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.ejb.ApplicationException;
import javax.ejb.EJBException;

import org.apache.commons.lang3.StringUtils;

/**
 * A general exception that provides an optional {@link GlobalMessage} or a list of {@link GlobalMessage}s.
 */
@ApplicationException(rollback = true, inherited = true)
public class GlobalException extends EJBException {
	/**
	 * Rolls back the transaction; inherited = true makes every subclass roll back as well.
	 */
	private static final long serialVersionUID = 1022155743L;
	/**
	 * After any constructor returns, this holds at least one message. Constructors either add one
	 * or reject a null or empty list.
	 */
	private List<GlobalMessage> globalMessages = new ArrayList<>();

	/**
	 * Creates a global exception that provides a global message with the default key.
	 */
	public GlobalException() {
		this(new GlobalMessage());
	}

	/**
	 * Creates a global exception that provides a global message with the default key
	 * and the given <code>cause</code>.
	 *
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value
	 *            is permitted, and indicates that the cause is nonexistent
	 *            or unknown.)
	 */
	public GlobalException(final Throwable cause) {
		// this() must come first, so the cause is set after the default message. initCause may run
		// only once per instance.
		this();
		initCause(cause);
	}

	/**
	 * Creates a global exception that provides the given <code>GlobalMessage</code>.
	 */
	public GlobalException(final GlobalMessage globalMessage) {
		// A null message is rejected with IllegalArgumentException.
		initGlobalMessage(globalMessage);
	}

	/**
	 * Creates a global exception that provides the given list of <code>GlobalMessage</code>s.
	 */
	public GlobalException(final List<GlobalMessage> globalMessages) {
		initGlobalMessages(globalMessages);
	}

	private void initGlobalMessage(final GlobalMessage globalMessage) {
		addGlobalMessage(globalMessage);
	}

	private void initGlobalMessages(final List<GlobalMessage> theGlobalMessages) {
		if (theGlobalMessages != null && !theGlobalMessages.isEmpty()) {
			// The list is stored as given, not copied. Later addGlobalMessage calls change the
			// caller's list, and an unmodifiable list makes them throw.
			this.globalMessages = theGlobalMessages;
		} else {
			throw new IllegalArgumentException("Global messages must not be null or empty");
		}
	}

	/**
	 * Creates a global exception that provides the given <code>GlobalMessage</code> and <code>cause</code>.
	 *
	 * @param globalMessage
	 *            the <code>GlobalMessage</code> that can be rendered with a
	 *            <code>ResourceBundle</code> or even without
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value
	 *            is permitted, and indicates that the cause is nonexistent
	 *            or unknown.)
	 */
	public GlobalException(final GlobalMessage globalMessage, final Throwable cause) {
		this(globalMessage);
		initCause(cause);
	}

	/**
	 * Creates a global exception that provides the given list of <code>GlobalMessage</code>s messages and <code>cause</code>.
	 *
	 * @param globalMessages
	 *            the <code>GlobalMessage</code>s that can be rendered with a
	 *            <code>ResourceBundle</code> or even without
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value
	 *            is permitted, and indicates that the cause is nonexistent
	 *            or unknown.)
	 */
	public GlobalException(final List<GlobalMessage> globalMessages, final Throwable cause) {
		this(globalMessages);
		initCause(cause);
	}

	/**
	 * Creates a global exception that provides a global message with the given <code>messageKey</code>.
	 *
	 * @param messageKey
	 *            the message key (can be called i18n key in the context of this exception)
	 */
	public GlobalException(final String messageKey) {
		this(new GlobalMessage(messageKey));
	}

	/**
	 * Creates a global exception that provides a global message with the given <code>messageKey</code> and <code>cause</code>.
	 *
	 * @param messageKey
	 *            the message key (can be called i18n key in the context of this exception)
	 * @param anyCause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value
	 *            is permitted, and indicates that the cause is nonexistent
	 *            or unknown.)
	 */
	public GlobalException(final String messageKey, final Throwable anyCause) {
		this(new GlobalMessage(messageKey), anyCause);
	}

	public GlobalException(final String messageKey, final Throwable anyCause, long exceptionNumber) {
		// Passed as a GlobalCause already, so initCause keeps it unwrapped and the number
		// survives.
		this(new GlobalMessage(messageKey), new GlobalCause(anyCause, exceptionNumber));
	}

	/**
	 * Creates a global exception that provides a global message with the given <code>messageKey</code> and argument.
	 *
	 * @param messageKey
	 *            the message key (can be called i18n key in the context of this exception)
	 * @param arguments
	 *            the argument used as replacement for the key
	 */
	public GlobalException(final String messageKey, final Object arguments) {
		this(new GlobalMessage(messageKey, arguments));
	}

	/**
	 * Creates a global exception that provides a global message with the given <code>messageKey</code> and arguments.
	 *
	 * @param messageKey
	 *            the message key (can be called i18n key in the context of this exception)
	 * @param arguments
	 *            the arguments used as replacements for the key (0..n)
	 */
	public GlobalException(final String messageKey, final Object[] arguments) {
		this(new GlobalMessage(messageKey, arguments));
	}

	/**
	 * Creates a global exception that provides a global message with the given <code>messageKey</code>, argument and <code>cause</code>.
	 *
	 * @param messageKey
	 *            the message key (can be called i18n key in the context of this exception)
	 * @param arguments
	 *            the argument used as replacement for the key
	 * @param anyCause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value
	 *            is permitted, and indicates that the cause is nonexistent
	 *            or unknown.)
	 */
	public GlobalException(final String messageKey, final Object arguments, final Throwable anyCause) {
		this(new GlobalMessage(messageKey, arguments), anyCause);
	}

	/**
	 * Creates a global exception that provides a global message with the given <code>messageKey</code>, arguments and <code>cause</code>.
	 *
	 * @param messageKey
	 *            the message key (can be called i18n key in the context of this exception)
	 * @param arguments
	 *            the arguments used as replacements for the key (0..n)
	 * @param anyCause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value
	 *            is permitted, and indicates that the cause is nonexistent
	 *            or unknown.)
	 */
	public GlobalException(final String messageKey, final Object[] arguments, final Throwable anyCause) {
		this(new GlobalMessage(messageKey, arguments), anyCause);
	}

	/**
	 * Null is rejected so the rendering loop never meets a null entry.
	 */
	public void addGlobalMessage(final GlobalMessage globalMessage) {
		if (globalMessage == null) {
			throw new IllegalArgumentException("Global message must exist");
		} else {
			globalMessages.add(globalMessage);
		}
	}

	/**
	 * Returns the first global message or <code>null</code> if no message
	 * was set (which should not happen).
	 */
	public GlobalMessage getGlobalMessage() {
		if (globalMessages != null && !globalMessages.isEmpty()) {
			return globalMessages.get(0);
		} else {
			return null;
		}
	}

	public List<GlobalMessage> getGlobalMessages() {
		return globalMessages;
	}

	@Override
	public synchronized Throwable initCause(final Throwable cause) {
		// Only a GlobalCause is stored as the cause. Any other throwable, and null as well, is
		// flattened into one, so getCause() is never null after these constructors.
		if(cause instanceof GlobalCause) {
			return super.initCause(cause);
		}
		else {
			return super.initCause(new GlobalCause(cause));
		}
	}

	@Override
	public String getMessage() {
		// Always the rendered message list without a bundle; any message text held by EJBException
		// is ignored.
		return toString();
	}

	public String toRenderedMessage(ResourceBundle resourceBundle) {
		// Integer.MAX_VALUE means no length limit.
		return toRenderedMessage(resourceBundle, Integer.MAX_VALUE);
	}

	public String toRenderedMessage(ResourceBundle resourceBundle, Integer maximumLength) {
		return toRenderedMessages(resourceBundle, globalMessages, maximumLength);
	}

	public static String toRenderedMessages(final ResourceBundle resourceBundle, final List<GlobalMessage> globalMessages)
			throws IllegalArgumentException {
		return toRenderedMessages(resourceBundle, globalMessages, Integer.MAX_VALUE);
	}

	public static String toRenderedMessages(final ResourceBundle resourceBundle, final List<GlobalMessage> globalMessages,
			Integer maximumLength)
			throws IllegalArgumentException {
		// The public entry points require a bundle; only toString renders with none.
		if (resourceBundle == null) {
			throw new IllegalArgumentException("No resource bundle given");
		}
		return toRenderedMessagesWithPotentialResourceBundle(resourceBundle, globalMessages, maximumLength);
	}

	private static String toRenderedMessagesWithPotentialResourceBundle(ResourceBundle resourceBundle, final List<GlobalMessage> globalMessages,
			Integer maximumLength)
			throws IllegalArgumentException {
		if (globalMessages == null) {
			throw new IllegalArgumentException("No messages given");
		}
		final StringBuilder renderedMessages = new StringBuilder();
		appendMessages(resourceBundle, renderedMessages, globalMessages, 0);
		// Null means no limit. Longer text is cut to maximumLength characters ending in "...", and
		// abbreviate rejects limits below 4.
		return StringUtils.abbreviate(renderedMessages.toString(), maximumLength == null ? Integer.MAX_VALUE : maximumLength);
	}

	@Override
	public String toString() {
		// Without a bundle, keys and arguments are shown raw instead of looked up.
		return toRenderedMessagesWithPotentialResourceBundle(null, globalMessages, Integer.MAX_VALUE);
	}

	/**
	 * Depth-first: each message is followed by its children. Level 0 has no prefix; deeper levels
	 * get two spaces per level and a bullet. Example: "A" with child "B" gives "A\n  • B". Child
	 * messages must not form a cycle, since the recursion has no depth limit.
	 */
	private static void appendMessages(final ResourceBundle resourceBundle, final StringBuilder renderedMessage,
			final List<GlobalMessage> messages, final int level) {
		for (GlobalMessage message : messages) {
			if (renderedMessage.length() > 0) {
				renderedMessage.append("\n");
			}
			if (level > 0) {
				renderedMessage.append(StringUtils.repeat(" ", level * 2));
				renderedMessage.append("\u2022 ");
			}
			if (resourceBundle == null) {
				renderedMessage.append(message.toString());
			} else {
				renderedMessage.append(message.toRenderedMessage(resourceBundle));
			}
			final List<GlobalMessage> childMessages = message.getGlobalMessages();
			if (childMessages != null && !childMessages.isEmpty()) {
				appendMessages(resourceBundle, renderedMessage, childMessages, level + 1);
			}
		}
	}
}
