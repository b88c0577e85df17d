/*
 * Holds a message key, its arguments and nested child messages, and renders them as text either
 * through a ResourceBundle or without one. Setting arguments runs buildArguments, which records
 * the positions holding strings shaped like i18n keys. Rendering resolves the key and those
 * positions through getValue and formats Integers, then fills a MessageFormat when a bundle is
 * given or appends the arguments in brackets when none is. Child messages are stored but not
 * rendered here; GlobalException.appendMessages walks them. getMissingI18NKeys checks the same key
 * and argument positions against a bundle.
 */
package ch.ipi.esv.util.global;

import ch.ipi.esv.util.global.i18n.InternationalizedHelper;
import ch.ipi.esv.util.global.i18n.MutableInternationalized;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.LoggerFactory;

/**
 * A class that contains a key, arguments and a list of child messages. Arguments that are i18n keys
 * are resolved if the message is rendered using a
 * {@link ResourceBundle}
 */
public class GlobalMessage implements Serializable, MutableInternationalized {
	public static final String DEFAULT_KEY = "ipi.msg.default";
	private static final long serialVersionUID = -580798708L;
	/**
	 * Lower-case dotted form with at least one dot: "order.id" and "a1.b2.c" match, while "order",
	 * "Order.id" and "order.Id" do not.
	 */
	private static final Pattern I18N_KEY_PATTERN = Pattern.compile("[a-z][a-z0-9]*(\\.[a-z0-9]+)+");
	/**
	 * The "#" pattern prints an Integer without grouping separators, so 12345 renders as "12345".
	 */
	private static final NumberFormat INTEGER_FORMAT = new DecimalFormat("#");
	private static final Object[] NO_ARGUMENTS = new Object[0];
	private static final String NO_RESOURCE_BUNDLE_GIVEN = "No resource bundle given";

	@Nonnull
	private String key;
	private Object[] arguments;
	/**
	 * Positions in arguments whose values match I18N_KEY_PATTERN; it is rebuilt together with
	 * arguments in the constructor and in setArguments, so the two stay in step.
	 */
	private List<Integer> i18nKeyIndices;
	private List<GlobalMessage> globalMessages = Lists.newArrayList();

	public GlobalMessage() {
		this(DEFAULT_KEY, NO_ARGUMENTS);
	}

	public GlobalMessage(final String key) {
		this(key, NO_ARGUMENTS);
	}

	/**
	 * The array is kept as given, not copied, and key indices are computed here once, so later
	 * edits to the array by the caller are not re-scanned.
	 */
	public GlobalMessage(final String key, final Object... arguments) {
		checkKey(key);
		checkArguments(arguments);
		this.key = key;
		final Pair<Object[], List<Integer>> argumentPair = buildArguments(arguments);
		this.arguments = argumentPair.getLeft();
		this.i18nKeyIndices = argumentPair.getRight();
	}

	private void checkKey(final String theKey) {
		Validate.notNull(theKey, "Key must not be null");
		Validate.notEmpty(theKey, "Key must not be empty");
	}

	private void checkArguments(final Object... theArguments) {
		Validate.notNull(theArguments, "Arguments must not be null");
	}

	private void checkResourceBundle(ResourceBundle resourceBundle) {
		Validate.notNull(resourceBundle, NO_RESOURCE_BUNDLE_GIVEN);
	}

	@Override
	@Nonnull
	public String getI18NKey() {
		return key;
	}

	@Override
	public void setI18NKey(String key) {
		checkKey(key);
		this.key = key;
	}

	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * A null argument fails Validate.notNull with a NullPointerException, which is why
	 * buildArguments checks for null first; non-strings are never keys.
	 */
	public static boolean isI18NKey(Object argument) {
		Validate.notNull(argument, "The argument must not be null");
		if (argument instanceof String) {
			return I18N_KEY_PATTERN.matcher((String) argument).matches();
		} else {
			return false;
		}
	}

	public void setArguments(Object... messageArguments) {
		checkArguments(messageArguments);
		final Pair<Object[], List<Integer>> argumentPair = buildArguments(messageArguments);
		this.arguments = argumentPair.getLeft();
		this.i18nKeyIndices = argumentPair.getRight();
	}

	/**
	 * Example: ("unit.kg", 5, null, "x") yields indices [0], because 5 is not a string, null is
	 * skipped and "x" has no dot; the same array is returned.
	 */
	protected static Pair<Object[], List<Integer>> buildArguments(Object... messageArguments) {
		final List<Integer> i18nKeyIndices = Lists.newArrayListWithExpectedSize(messageArguments.length);
		for (int i = 0; i < messageArguments.length; i++) {
			final Object argument = messageArguments[i];
			if (argument != null && isI18NKey(argument)) {
				i18nKeyIndices.add(i);
			}
		}
		return Pair.of(messageArguments, i18nKeyIndices);
	}

	/**
	 * Gets an <b>array</b> of indices of arguments that are localize-able keys.
	 */
	public int[] getI18NKeyIndices() {
		return getI18NKeyIndices(this.i18nKeyIndices);
	}

	/**
	 * Gets an <b>array</b> of indices of arguments that are localize-able keys.
	 */
	protected int[] getI18NKeyIndices(List<Integer> indices) {
		if (hasI18NArguments()) {
			final int[] i18n = new int[indices.size()];
			for (int i = 0; i < indices.size(); i++) {
				i18n[i] = indices.get(i);
			}
			return i18n;
		} else {
			return new int[0];
		}
	}

	public boolean hasArguments() {
		return this.arguments.length > 0;
	}

	public boolean hasI18NArguments() {
		return !this.i18nKeyIndices.isEmpty();
	}

	public List<GlobalMessage> getGlobalMessages() {
		return globalMessages;
	}

	public void setGlobalMessages(List<GlobalMessage> globalMessages) {
		Validate.notNull(globalMessages);
		this.globalMessages = globalMessages;
	}

	public void addGlobalMessages(Collection<GlobalMessage> additionalGlobalMessages) {
		Validate.notNull(additionalGlobalMessages);
		for (GlobalMessage additionalGlobalMessage : additionalGlobalMessages) {
			addGlobalMessage(additionalGlobalMessage);
		}
	}

	public void addGlobalMessage(GlobalMessage globalMessage) {
		Validate.notNull(globalMessage, "Global message must exist");
		this.globalMessages.add(globalMessage);
	}

	/**
	 * Gets a list of i18n keys that are not known to the given <tt>resourceBundle</tt> (i.e. missing i18n keys).
	 *
	 * @param resourceBundle
	 * @return a list of missing i18n keys or an empty list if all is found in resource bundle
	 */
	public List<String> getMissingI18NKeys(ResourceBundle resourceBundle) {
		checkResourceBundle(resourceBundle);
		final Set<String> missingKeys = Sets.newTreeSet();
		// The tree set drops duplicates and sorts, so a key used twice is reported once and the
		// result comes out in natural string order.
		if (!resourceBundle.containsKey(key)) {
			missingKeys.add(key);
		}
		if (hasI18NArguments()) {
			Object[] myArguments = getArguments();
			for (int index : getI18NKeyIndices()) {
				String i18nKey = String.valueOf(myArguments[index]);
				if (!resourceBundle.containsKey(i18nKey)) {
					missingKeys.add(i18nKey);
				}
			}
		}
		return Lists.newArrayList(missingKeys);
	}

	/**
	 * Renders this message with the given resource bundle.
	 *
	 * @param resourceBundle
	 * @throws NullPointerException
	 *             if no resource bundle is given
	 */
	public String toRenderedMessage(final ResourceBundle resourceBundle) {
		checkResourceBundle(resourceBundle);
		return toRenderedMessageWithPotentialResourceBundle(resourceBundle);
	}

	@Nonnull
	protected String toRenderedMessageWithPotentialResourceBundle(@Nullable final ResourceBundle resourceBundle) {
		final String i18nKey = getI18NKey();
		final String rawMsg = getValue(resourceBundle, i18nKey);
		final List<Object> renderedArguments = getRenderedArguments(resourceBundle);
		// Without a bundle no MessageFormat parsing happens, so placeholders stay literal and the
		// arguments are appended after the text.
		if(resourceBundle == null) {
			return formatRawMessage(rawMsg, renderedArguments);
		}
		else {
			return formatMessageWithResourceBundle(resourceBundle, rawMsg, renderedArguments);
		}
	}

	@Nonnull
	private String formatRawMessage(String rawMessage, List<Object > renderedArguments) {
		// Example: raw text "Saved" with arguments [3, x] gives "Saved [3, x]"; with no arguments
		// the raw text comes back unchanged.
		if(renderedArguments.isEmpty()) {
			return rawMessage;
		}
		else {
			StringBuilder rawWithArgs = new StringBuilder(rawMessage);
			rawWithArgs.append(" [");
			rawWithArgs.append(StringUtils.join(renderedArguments, ", "));
			rawWithArgs.append("]");
			return rawWithArgs.toString();
		}
	}

	@Nonnull
	private String formatMessageWithResourceBundle(final ResourceBundle resourceBundle, String rawMessage, List<Object > renderedArguments) {
		try {
			final Locale locale = Optional.fromNullable(resourceBundle.getLocale()).or(Locale.GERMAN); // German as default language instead of English
			final MessageFormat messageFormat = new MessageFormat(rawMessage, locale);
			// avoid java.lang.IllegalArgumentException: argument index is out of range
			final int numArgs = renderedArguments.size();
			List<Object> args = Lists.newArrayList(renderedArguments);
			final Format[] formats = messageFormat.getFormats();
			// When there are more placeholders than arguments, the list is padded with "???"
			// entries so each placeholder gets a value.
			if(formats.length > numArgs) {
				for (int i = numArgs; i <= formats.length; i++) {
					args.add("???");
				}
			}
			// When there are fewer placeholders than arguments, the tail from the last format
			// index onward is joined into one string: 2 formats with arguments [a, b, c, d] become
			// [a, "b, c, d"], and 0 formats give ["a, b, c, d"].
			if(formats.length < numArgs) {
				int extraArgumentsIndex = formats.length == 0 ? 0 : formats.length-1;
				List<Object> extraArguments = args.subList(extraArgumentsIndex, numArgs);
				args = Lists.newArrayList(args.subList(0, extraArgumentsIndex));
				args.add(StringUtils.join(extraArguments, ", "));
			}
			// end avoid
			return capitalizeFirstWord(messageFormat.format(args.toArray(new Object[numArgs])));
		}
		catch (RuntimeException e) {
			LoggerFactory.getLogger(GlobalMessage.class).error("failed to format message", e);
			return formatRawMessage(rawMessage, renderedArguments);
		}
	}

	@Nonnull
	protected String capitalizeFirstWord(String message) {
		// The first word is the text before the first space; if it matches the i18n key pattern
		// the text stays as is, otherwise its first character is upper-cased, so "saved 3 items"
		// becomes "Saved 3 items".
		final String firstWord = StringUtils.substringBefore(message, " ");
		if(StringUtils.isEmpty(firstWord)) {
			return firstWord;
		}
		if(isI18NKey(firstWord)) {
			return message;
		}
		return StringUtils.capitalize(message);
	}

	@Nonnull
	private List<Object> getRenderedArguments(final @Nullable ResourceBundle resourceBundle) {
		if (arguments.length == 0) {
			return Collections.emptyList();
		}
		if (hasI18NArguments()) {
			final List<Object> renderedArguments = Lists.newArrayListWithCapacity(this.arguments.length);
			for (int i = 0; i < arguments.length; i++) {
				final Object argument = arguments[i];
				// Key positions are replaced by their looked-up value, Integers by their
				// INTEGER_FORMAT text, and other values are kept as objects; this conversion only
				// happens when at least one key argument exists, otherwise the arguments are
				// copied untouched.
				if (i18nKeyIndices.contains(i)) {
					final String argumentKey = argument.toString();
					renderedArguments.add(getValue(resourceBundle, argumentKey));
				} else {
					if (argument instanceof Integer) {
						renderedArguments.add(INTEGER_FORMAT.format(argument));
					} else {
						renderedArguments.add(argument);
					}
				}
			}
			return renderedArguments;
		} else {
			return Lists.newArrayList(arguments);
		}
	}

	/**
	 * Gets the value from resource bundle.
	 *
	 * @param resourceBundle
	 * 		can be null
	 */
	@Nonnull
	protected String getValue(@Nullable final ResourceBundle resourceBundle, final String theKey) {
		// Throws if the key is null or empty; key arguments cannot be empty because they already
		// matched I18N_KEY_PATTERN.
		checkKey(theKey);
		return InternationalizedHelper.getValue(resourceBundle, theKey);
	}

	@Override
	public String toString() {
		// Renders with a null bundle, so the result is the value getValue returns for the key,
		// followed by any arguments in brackets.
		return toRenderedMessageWithPotentialResourceBundle(null);
	}

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_UNUSUAL", justification = "This is ok, the EqualsBuilder is used.")
	public boolean equals(Object obj) {
		// Reflection compares every field, so the key, arguments, key indices and child messages
		// must all be equal; hashCode below is built from the same fields.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
