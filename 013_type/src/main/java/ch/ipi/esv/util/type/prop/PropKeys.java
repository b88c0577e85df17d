package ch.ipi.esv.util.type.prop;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.Framework;
import ch.ipi.esv.util.type.annotation.FrameworkConvention;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.IPILists;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuple4;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Callables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstractions and utilities for working with property keys.
 *
 * <p>
 * A key is made up of name, dimensions and tags:
 *
 * <pre>
 * KEY ::= ( KEY_NAME | HIERARCHICAL_KEY ) DIMENSIONS? TAGS?
 *
 * HIERARCHICAL_KEY ::= KEY ( KEY_SEPARATOR KEY )+
 *
 * KEY_NAME ::= KEY_NAME_PATTERN
 * </pre>
 *
 * Dimensions are made up of <i>index dimensions</i>, <i>key dimensions</i> and
 * <i>enumerable dimensions</i> (<code>'!'</code>, <code>'*'</code> and
 * <code>'@'</code>):
 *
 * <pre>
 * DIMENSIONS ::= DIMENSION+
 *
 * DIMENSION ::= (INDEX_DIMENSION | KEY_DIMENSION | ENUMERABLE_DIMENSION)
 *
 * INDEX_DIMENSION ::= '!' INDEX_DIMENSION_PATTERN
 *
 * KEY_DIMENSION ::= '*' KEY_DIMENSION_PATTERN
 *
 * ENUMERABLE_DIMENSION ::= '@' ENUM_DIMENSION_PATTERN
 * </pre>
 *
 * <pre>
 * TAGS ::= '(' TAG ('+' TAG )* ')'
 *
 * TAG ::= TAG_PATTERN
 * </pre>
 *
 * <i>Dimensions</i>, <i>keys</i> and <i>tags</i> follow specific syntax rules
 * which may be customized.
 */
public class PropKeys {

    /**
     * Kinds of key dimensions.
     */
    public static enum DimensionType {
	/** Index dimensions. */
	INDEX,

	/** Key dimensions. */
	KEY,

	/** Enumerable dimensions. */
	ENUM;
    }

    public static final List<Tuple2<DimensionType, Object>> NO_DIMENSIONS = ImmutableList
	    .of();
    public static final Set<String> NO_TAGS = ImmutableSortedSet.of();

    /**
     * Default key and key path syntax configuration.
     *
     * @see KeyPathSyntax#KeyPathSyntax()
     */
    public static final Supplier<KeyPathSyntax> DEFAULT_SYNTAX = Suppliers
	    .memoizeWithExpiration(new Supplier<KeyPathSyntax>() {
		@Override
		public KeyPathSyntax get() {
		    // A new instance, with empty caches, is built at most once an hour. Callers holding an
		    // older instance keep using it, and memos already stored in PropKey instances remain.
		    return new KeyPathSyntax();
		}
	    }, 1, TimeUnit.HOURS);

    // ~ private syntax defaults

    private static final Pattern IDENTIFIER_PATTERN = Pattern
	    .compile("[a-z][a-z0-9-]*");

    /**
     * Interned strings can be garbage-collected once nothing else refers to them.
     */
    private static final Interner<String> STRINGS = Interners.newWeakInterner();

    private PropKeys() {
	// no instances
    }

    /**
     * Minimal representation of a (hierarchical) property key. This type is
     * preferred over {@code String} as key type, because the value is always
     * interned.
     */
    public static class PropKey implements CharSequence, Serializable,
	    Comparable<PropKey> {
	private static final long serialVersionUID = 54492314302L;

	private static final Interner<PropKey> INSTANCES = Interners
		.newWeakInterner();

	@Nonnull
	private final String key;

	/**
	 * This field is not serialized and is filled lazily. Concurrent callers may both parse, which
	 * is harmless because equal input gives equal results.
	 */
	private transient volatile List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> parsed;

	protected PropKey(final CharSequence key) {
	    // The text is interned as well, so equal keys share one String.
	    this.key = STRINGS.intern(key.toString());
	}

	@Nonnull
	public static PropKey fromString(final String key) {
	    return create(key);
	}

	@Nonnull
	public static PropKey create(final CharSequence key) {
	    // A PropKey is returned unchanged. Other input is interned, so equal keys share one
	    // instance while any of them is strongly reachable.
	    return key instanceof PropKey ? (PropKey) key : INSTANCES
		    .intern(new PropKey(key));
	}

	@Override
	public int length() {
	    return this.key.length();
	}

	@Override
	public char charAt(final int index) {
	    return this.key.charAt(index);
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
	    return this.key.subSequence(start, end);
	}

	/**
	 * Get lazily derived parse information.
	 *
	 * @return parse information (never <code>null</code>)
	 * @throws SyntaxException
	 */
	@Nonnull
	public List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> getParsed() {
	    final List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> p = parseWithDefaultSyntax();
	    if (p == null) {
		// failParse always throws, so only non-null results are returned.
		failParse("%s is not parsable with %s", this, DEFAULT_SYNTAX);
	    }
	    return p;
	}

	@CheckForNull
	@SuppressWarnings("null")
	List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> parseWithDefaultSyntax() {
	    final List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> cachedParse = this.parsed;
	    if (cachedParse != null) {
		return cachedParse;
	    }
	    final List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> result = parsePathWithDefaultSyntax(
		    PropKey.this).orNull();
	    // A null result leaves the field unset, and a thrown SyntaxException never reaches it, so
	    // a failing key is parsed again on every call.
	    this.parsed = result;
	    return result;
	}

	@Override
	public int compareTo(final PropKey o) {
	    // The natural order is plain String order, not the parsed ordering of the syntaxes.
	    return this.key.compareTo(o.key);
	}

	@Override
	public boolean equals(final Object obj) {
	    if (this == obj) {
		return true;
	    }
	    if (obj == null) {
		return false;
	    }
	    if (obj instanceof CharSequence) {
		// A key equals any CharSequence with the same characters, such as a String. hashCode uses
		// the String's hash, so that String and this key hash alike.
		return this.key.equals(obj.toString());
	    }
	    return false;
	}

	@Override
	public int hashCode() {
	    return this.key.hashCode();
	}

	@Override
	public String toString() {
	    return this.key;
	}

	// Java serialization

	@FrameworkConvention(Framework.JAVA_SERIALIZATION)
	@SuppressWarnings("unused")
	private Object readResolve() {
	    // Deserialized keys are interned again so equal keys keep sharing one instance. The parse
	    // memo is rebuilt on demand.
	    return PropKey.create(this.key);
	}
    }

    /**
     * Validate this key using default key syntax.
     *
     * @see KeyPathSyntax#getKeySyntax()
     * @see #DEFAULT_SYNTAX
     */
    @Nonnull
    public static PropKey validateKey(final CharSequence key) {
	return DEFAULT_SYNTAX.get().getKeySyntax().validate(key);
    }

    /**
     * Validate a path using default path syntax.
     *
     * @see #DEFAULT_SYNTAX
     */
    @Nonnull
    public static PropKey validatePath(final CharSequence keyPath) {
	return DEFAULT_SYNTAX.get().validate(keyPath);
    }

    /**
     * Validate paths of keys using default path syntax.
     *
     * @see #validatePath(CharSequence)
     */
    @Nonnull
    public static List<PropKey> validatePaths(
	    final Iterable<? extends CharSequence> keyPaths) {
	final IPILists.SafeListBuilder<PropKey> validated;
	// The list is presized when the number of paths is known.
	if (keyPaths instanceof Collection<?>) {
	    validated = IPILists
		    .safeList(((Collection<? extends CharSequence>) keyPaths)
			    .size());
	} else {
	    validated = IPILists.safeList();
	}
	final Function<CharSequence, PropKey> validator = DEFAULT_SYNTAX.get()
		.validator();
	// transform is lazy, so validation happens while adding, and the first invalid path throws.
	validated.addAll(Iterables.transform(keyPaths, validator));
	return validated.build();
    }

    /**
     * Parse a key path using default path syntax.
     */
    @Nonnull
    public static Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> parsePath(
	    final CharSequence keyPath) {
	// A PropKey reuses its per-instance memo instead of the syntax caches.
	if (keyPath instanceof PropKey) {
	    return Optional.fromNullable(((PropKey) keyPath)
		    .parseWithDefaultSyntax());
	}
	return parsePathWithDefaultSyntax(keyPath);
    }

    /**
     * Parse path with default path syntax.
     */
    @Nonnull
    private static Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> parsePathWithDefaultSyntax(
	    final CharSequence keyPath) {
	return DEFAULT_SYNTAX.get().parse(keyPath);
    }

    /**
     * Format path with default syntax.
     */
    @Nonnull
    public static PropKey formatPath(
	    final Iterable<? extends Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>>> keyPath) {
	return PropKey.create(DEFAULT_SYNTAX.get().format(keyPath));
    }

    /**
     * Format key with default syntax.
     */
    @Nonnull
    public static PropKey formatKey(
	    final Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>> key) {
	return DEFAULT_SYNTAX.get().getKeySyntax().format(key);
    }

    // ~ key construction helpers

    /**
     * Create key tuple (to be passed to key syntax, e.g. for formatting).
     *
     * @param key
     *            key name
     * @param tags
     *            tags, or <code>null</code> if none
     * @param dimensions
     *            dimensions, or <code>null</code> if none
     * @return tuple (never <code>null</code>)
     */
    @Nonnull
    public static Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>> key(
	    final String key,
	    final @Nullable Iterable<?> tags,
	    final @Nullable Iterable<? extends Tuple2<DimensionType, ?>> dimensions) {
	// The parameters take tags before dimensions, but the tuple holds dimensions second and tags
	// third, which is the order the formatters read.
	return Tuples.triple(key, dimensions, tags);
    }

    /**
     * @param key
     * @param tags
     * @param dimensions
     * @return tuple (never <code>null</code>)
     * @see #key(String, Iterable, Iterable)
     */
    @Nonnull
    @SafeVarargs
    public static Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>> key(
	    final String key,
	    final @Nullable Iterable<?> tags,
	    final Tuple2<DimensionType, ?>... dimensions) {
	// Calling this without dimensions gives an empty list, which formats the same as no
	// dimensions.
	return key(key, tags, Arrays.asList(dimensions));
    }

    @Nonnull
    public static Tuple2<DimensionType, Object> idxDimension(
	    final @Nullable Integer idx) {
	// A null index is accepted here, but it formats as an empty value, which the validating
	// formatter rejects.
	return Tuples.pair(DimensionType.INDEX, (Object) idx);
    }

    @Nonnull
    public static Tuple2<DimensionType, Object> enumDimension(
	    final @Nullable String value) {
	return Tuples.pair(DimensionType.ENUM, (Object) value);
    }

    @Nonnull
    public static Tuple2<DimensionType, Object> keyDimension(
	    final @Nullable String value) {
	return Tuples.pair(DimensionType.KEY, (Object) value);
    }

    @Nonnull
    public static Set<String> tags(final String... tags) {
	// Tags are sorted and duplicates removed; a null tag makes copyOf throw.
	return ImmutableSortedSet.copyOf(tags);
    }

    /**
     * Generic syntax element that defines a representation absolute values
     * (such as string or a key path), parse and formatting capabilities.
     *
     * @param <S>
     *            "syntax specification" type, i.e. type of element definitions,
     *            e.g. character for key path syntax, patterns for key syntax,
     *            etc.
     * @param <R>
     *            representation type, i.e. type of the parsed data, commonly a
     *            tuple (or list thereof).
     * @param <F>
     *            construction type, i.e. type from which formatting is possible
     *            directly. This is <b>not</b> simply an inverse operation to
     *            parsing, but commonly allows simple combinations of primitive
     *            types (as opposed to combinations of objects).
     * @param <N>
     *            normalized data type, i.e. the most flexible type into which
     *            each instance of <code>R</code> can be converted to by
     *            formatting (<code>normalized</code> and <i>canonical</i>).
     */
    public interface SyntaxElement<S, R, F, N extends CharSequence> {
	/**
	 * @return specification of syntax representation (never
	 *         <code>null</code>)
	 */
	@Nonnull
	S getSyntaxSpec();

	/**
	 * @return ordering for string representations (never
	 *         <code>null</code>)
	 * @see #parsedOrdering()
	 */
	@Nonnull
	Ordering<CharSequence> ordering();

	/**
	 * Get an ordering instance that compares by the parsed objects.
	 *
	 * @return ordering (never <code>null</code>)
	 * @see #parser()
	 * @see #ordering()
	 */
	@Nonnull
	Ordering<? super R> parsedOrdering();

	// ~ parsing

	/**
	 * @return parsing function (never <code>null</code>)
	 */
	@Nonnull
	Function<CharSequence, R> parser();

	/**
	 * Parse a string representation.
	 *
	 * @param input
	 *            string representation
	 * @return parsed element
	 * @throws IllegalArgumentException
	 *             if argument does not match definition
	 */
	R parse(@Nullable CharSequence input);

	// ~ formatting

	/**
	 * @return validating formatting function (never <code>null</code>)
	 */
	@Nonnull
	Function<F, ? extends CharSequence> formatter();

	/**
	 * Format a construction type to its string representation.
	 *
	 * @param formattableRepresentation
	 *            object to be formatted
	 * @return formatted element (as characters, no other built-in types at
	 *         present
	 * @throws IllegalArgumentException
	 *             if argument is <code>null</code> or does not match definition
	 */
	CharSequence format(@Nullable F formattableRepresentation);

	// ~ property specific

	N validate(CharSequence input);

	@Nonnull
	Function<? extends CharSequence, N> validator();

	// ~ Caches

	public void showCaches();
    }

    /**
     * Base class for key syntax parsing and formatting functionality.
     */
    private static abstract class AbstractSyntaxElement<S, R, F, N extends CharSequence>
	    implements SyntaxElement<S, R, F, N> {

	protected static final boolean VERBOSE = Tunables.getVerbose(
		AbstractSyntaxElement.class, true);
	protected static final Logger LOG = LoggerFactory
		.getLogger(SyntaxElement.class);

	// parser and formatter functions can be replaced
	private final Function<CharSequence, R> parser;
	private final Function<F, N> formatter;
	private final Function<F, N> nonValidatingFormatter;
	private final Function<CharSequence, N> validator = new Validator();

	// ~ constructors

	protected AbstractSyntaxElement() {
	    this(null, null);
	}

	protected AbstractSyntaxElement(
		final @Nullable Function<CharSequence, R> parser,
		final @Nullable Function<F, N> formatter) {
	    // A supplied formatter serves both validating and non-validating formatting, so it must
	    // decide on its own whether to validate.
	    this.parser = parser == null ? new Parser() : parser;
	    if (formatter == null) {
		this.formatter = new Formatter(true);
		this.nonValidatingFormatter = new Formatter(false);
	    } else {
		this.formatter = formatter;
		this.nonValidatingFormatter = formatter;
	    }
	}

	@Override
	public void showCaches() {
	    // no caches
	}

	// ~ parser

	/**
	 * Extract representation type from parsable type.
	 *
	 * @param r
	 *            parsable type (never <code>null</code>)
	 * @return representation type, or <code>null</code> if the parsable type
	 *         is not representable as such (no fallback related to
	 *         formatting a parsable type)
	 */
	@CheckForNull
	protected abstract F fromRepresentation(R r);

	@SuppressWarnings("null")
	public N validate(final CharSequence input) {
	    // This parses the input, which validates it, and then re-formats without further checks,
	    // returning the canonical form. For example, "a(y+x)" validates to "a(x+y)".
	    return format(false, fromRepresentation(parse(input)));
	}

	public Function<CharSequence, N> validator() {
	    return this.validator;
	}

	protected class Validator implements Function<CharSequence, N> {
	    public N apply(final CharSequence input) {
		assert input != null;
		return AbstractSyntaxElement.this.validate(input);
	    }
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * <b>Caution</b>: This is a partial ordering, no full consistency!
	 * <ul>
	 * <li>never <code>null</code></li>
	 * </ul>
	 *
	 * @see #parsedOrdering()
	 */
	public Ordering<CharSequence> ordering() {
	    // This builds a new ordering on every call; the subclasses keep one in a field instead.
	    return parsedOrdering().onResultOf(parser());
	}

	@Override
	public String toString() {
	    return MoreObjects.toStringHelper(this)
		    .add("spec", getSpecForToString()).toString();
	}

	@Nonnull
	protected Object getSpecForToString() {
	    return getSyntaxSpec();
	}

	// ~ parser

	/**
	 * Handle a parse exception. This default implementation logs the
	 * exception (<i>debug</i> level) and rethrows the exception.
	 *
	 * @param e
	 *            cause (never <code>null</code>)
	 * @return some value
	 * @throws RuntimeException
	 */
	protected R handleParseException(final RuntimeException e,
		final CharSequence input) {
	    if (VERBOSE) {
		LOG.debug("parsing failed [input: '{}']: {}", input,
			e.getMessage());
	    }
	    throw e;
	}

	public Function<CharSequence, R> parser() {
	    return this.parser;
	}

	protected class Parser implements Function<CharSequence, R> {
	    public R apply(final CharSequence input) {
		try {
		    return AbstractSyntaxElement.this.parse(input);
		} catch (final RuntimeException e) {
		    // Failures go through handleParseException, so a subclass decides whether this
		    // function rethrows or returns a fallback.
		    return AbstractSyntaxElement.this.handleParseException(e,
			    input);
		}
	    }
	}

	// ~ formatters

	@SuppressWarnings("null")
	public N format(final F formattableRepresentation) {
	    // The public format always validates.
	    return format(true, formattableRepresentation);
	}

	@Nonnull
	protected N format(final boolean validate,
		final @Nullable F formattableRepresentation) {
	    return normalizedType(formatTo(new StringBuilder(), validate,
		    formattableRepresentation).toString());
	}

	/**
	 * Wrap a call to {@link String#format(String, Object...)} in order to
	 * facilitate throwing a message-enriched {@link IllegalArgumentException}
	 * in
	 * {@link #formatTo(StringBuilder, boolean, Object)}.
	 *
	 * @param msgPattern
	 *            message pattern (never <code>null</code>)
	 * @param args
	 *            arguments (never <code>null</code>)
	 * @return <i>never returns</i>.
	 */
	@Nonnull
	protected IllegalArgumentException failFormat(final String msgPattern,
		final Object... args) {
	    // This always throws. The return type lets callers write "throw failFormat(...)" so the
	    // compiler sees the branch end.
	    throw new IllegalArgumentException(String.format(msgPattern, args));
	}

	@Nonnull
	protected abstract N normalizedType(final String s);

	/**
	 * Format a representable object by appending it to a string representation
	 * of a key or a path.
	 *
	 * @param b
	 *            string representation builder to which formatted content is
	 *            appended (not <code>null</code>)
	 * @param formattableRepresentation
	 *            object to be formatted (<code>null</code> or
	 *            <code>null</code> content allowed)
	 * @return argument string representation
	 */
	@Nonnull
	protected abstract StringBuilder formatTo(final StringBuilder b,
		boolean validate, final @Nullable F formattableRepresentation);

	public Function<F, N> formatter() {
	    return formatter(true);
	}

	@Nonnull
	protected Function<F, N> formatter(final boolean validate) {
	    return validate ? this.formatter : this.nonValidatingFormatter;
	}

	protected class Formatter implements Function<F, N> {
	    private final boolean validate;

	    protected Formatter(final boolean validate) {
		this.validate = validate;
	    }

	    public N apply(final F formattableRepresentation) {
		return AbstractSyntaxElement.this.format(this.validate,
			formattableRepresentation);
	    }
	}

	// ~ Caching

	protected static class Caching {
	    private static final boolean DISABLED = Tunables
		    .getDisabled(Caching.class);
	    private static final boolean VERBOSE_CACHING = Tunables.getVerbose(
		    Caching.class, true);

	    private static final int CACHE_REMOVAL_SKIPS_VERBOSE = 1;

	    private Caching() {
		// utility
	    }

	    private static final int CACHE_REMOVAL_SKIPS_NORMAL = 100;
	    private static final int CACHE_REMOVAL_SKIPS = VERBOSE_CACHING ? CACHE_REMOVAL_SKIPS_VERBOSE
		    : CACHE_REMOVAL_SKIPS_NORMAL;

	    public static void showCache(final String name,
		    final Cache<?, ?> cache) {
		if (DISABLED) {
		    return;
		}
		LOG.info("Cache {} [{}| {}]\n", name, cache.size(),
			cache.stats());
		if (VERBOSE_CACHING) {
		    LOG.debug("{}", cache.asMap());
		}
	    }

	    @CheckForNull
	    public static <K, V extends Object> Cache<K, V> createCache(
		    final String name, final int maxSize) {
		// When caching is disabled, no cache is built and null is returned. Every helper below
		// checks DISABLED before touching a cache, so callers can pass that null back in.
		if (DISABLED) {
		    return null;
		}
		return create(name, maxSize).build();
	    }

	    public static <K extends CharSequence> LoadingCache<K, AtomicInteger> createCounter(
		    final String name, final int maxSize) {
		if (DISABLED) {
		    return null;
		}
		return create(name, maxSize).build(
			new CacheLoader<K, AtomicInteger>() {
			    @Override
			    public AtomicInteger load(final K key)
				    throws Exception {
				return new AtomicInteger(0);
			    }
			});
	    }

	    private static CacheBuilder<Object, Object> create(
		    final String name, final int maxSize) {
		final CacheBuilder<Object, Object> cache = IPICaches.builder()
			.maximumSize(maxSize);
		IPICaches.statsOnRemoval(cache, name, CACHE_REMOVAL_SKIPS);
		// Statistics are recorded only in verbose mode. Otherwise cache.stats() in showCache
		// reports zeros.
		if (VERBOSE_CACHING) {
		    cache.recordStats();
		}
		return cache;
	    }

	    @CheckForNull
	    public static <K extends CharSequence, V extends Object> V lookup(
		    final Cache<K, V> cache, final K key) {
		if (DISABLED) {
		    return null;
		}
		return cache.getIfPresent(key);
	    }

	    @Nonnull
	    @SuppressWarnings("null")
	    public static <K extends CharSequence, V extends Object> V putIfAbsent(
		    final Cache<K, V> cache, final K key, final V value) {
		if (DISABLED) {
		    return value;
		}
		try {
		    // If the key already has a value, that value is returned instead of the argument, so
		    // callers must use the result. The loader only hands back the given value.
		    return cache.get(key, Callables.returning(value));
		} catch (final ExecutionException dontCare) {
		    return value;
		}
	    }

	    /**
	     * Increment counter value for a cached/counted object.
	     *
	     * @param counterCache
	     * @param key
	     * @return <code>-1</code> if caching is disabled, element's current
	     *         counter value otherwise
	     */
	    public static <K extends CharSequence> int incrementCounter(
		    final LoadingCache<K, AtomicInteger> counterCache, final K key) {
		// On first access the loader creates a counter at 0, so the first call returns 1.
		return DISABLED ? -1 : counterCache.getUnchecked(key)
			.incrementAndGet();
	    }

	    public static <K extends CharSequence> void remove(
		    final Cache<K, ?> cache, final K key) {
		if (DISABLED) {
		    return;
		}
		cache.invalidate(key);
	    }

	}

    }

    /**
     * Throw a {@link SyntaxException} with a formatted message, indicating
     * that a string could not be parsed.
     *
     * @return <i>never returns</i>.
     */
    protected static SyntaxException failParse(final String msgPattern,
	    final Object... args) {
	// This always throws. The return type lets callers write "throw failParse(...)".
	throw new SyntaxException(String.format(msgPattern, args));
    }

    /**
     * This extends IllegalArgumentException, so handlers for that type also catch parse failures.
     */
    public static class SyntaxException extends IllegalArgumentException {
	private static final long serialVersionUID = 54491265726L;

	protected SyntaxException(final String msg) {
	    super(msg);
	}
    }

    /**
     * Hierarchical key syntax element. Can be parsed or formatted directly
     * without creating objects of type {@link PropKey} first.
     *
     * <p>
     * Syntax rules for entire key path:
     *
     * <pre>
     * KEY_PATH ::= KEY | KEY KEY_SEPARATOR KEY_PATH
     * </pre>
     *
     * See {@link PropKeys} for syntax rules for keys and their components.
     */
    public static class KeyPathSyntax
	    extends
	    AbstractSyntaxElement<Tuple2<Character, KeySyntax>, Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Iterable<? extends Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>>>, PropKey> {

	/**
	 * Reduces a sequence of keys to an entire hierarchical key.
	 */
	private static final LoadingCache<KeyPathSyntax, Function<Iterable<? extends CharSequence>, PropKey>> PATH_REDUCERS = IPICaches
		.builder()
		.weakKeys()
		.weakValues()
		.build(
			new CacheLoader<KeyPathSyntax, Function<Iterable<? extends CharSequence>, PropKey>>() {
			    @Override
			    public Function<Iterable<? extends CharSequence>, PropKey> load(
				    final KeyPathSyntax pathSyntax)
				    throws Exception {
				return new Function<Iterable<? extends CharSequence>, PropKey>() {
				    @Override
				    public PropKey apply(
					    final Iterable<? extends CharSequence> keys) {
					// A null sequence yields null rather than an exception.
					return keys == null ? null
						: pathSyntax.joinAndValidate(keys);
				    }
				};
			    }
			});

	private static final int KEYS_PATHS_CACHE_SIZE = 4096;
	private static final int MINIMAL_PARSE_COUNT = 8;

	// ~ transient data

	private final LoadingCache<PropKey, AtomicInteger> keyPathsParseCounter = Caching
		.createCounter("PATH_PARSE_COUNTER", KEYS_PATHS_CACHE_SIZE);

	private final Cache<PropKey, Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> keyPathsCache = Caching
		.createCache("PATHS", KEYS_PATHS_CACHE_SIZE);

	private final char keySeparator;
	private final Splitter keySplitter;
	private final Joiner keyJoiner;
	private final KeySyntax keySyntax;
	private final Ordering<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> parsedOrdering;
	private final Ordering<CharSequence> ordering;

	// ~ constructors

	/**
	 * Construct hierarchical key syntax element.
	 *
	 * @param keySeparator
	 *            a character
	 * @param keySyntax
	 *            syntax element for elementary keys
	 */
	protected KeyPathSyntax(final char keySeparator, final KeySyntax keySyntax) {
	    this.keySeparator = keySeparator;
	    // Empty segments are dropped, so "a__b" and "_a_" parse like "a_b" and "a". The default
	    // separator '_' cannot occur inside a key name, which allows only lowercase letters,
	    // digits and '-'.
	    this.keySplitter = Splitter.on(keySeparator).omitEmptyStrings();
	    // Null components are skipped on joining, so a null key leaves no empty segment.
	    this.keyJoiner = Joiner.on(keySeparator).skipNulls();
	    this.keySyntax = keySyntax;
	    this.parsedOrdering = createParsedOrdering(keySyntax);
	    // parser() can be used here because the base constructor has already set it.
	    // parsedOrdering must be assigned before this line.
	    this.ordering = this.parsedOrdering.onResultOf(parser());
	}

	protected KeyPathSyntax() {
	    this('_', new KeySyntax());
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * This supertype method is not related to syntax definitions for key
	 * paths. Use {@link #getKeySyntax()} instead.
	 *
	 * @return <code>key separator</code> + <code>key syntax</code>.
	 */
	@Override
	public Tuple2<Character, KeySyntax> getSyntaxSpec() {
	    return Tuples.pair(this.keySeparator, this.keySyntax);
	}

	/**
	 * @return syntax definition for elementary keys in key paths (never
	 *         <code>null</code>)
	 */
	@Nonnull
	public KeySyntax getKeySyntax() {
	    return this.keySyntax;
	}

	/**
	 * Get a function that constructs a canonical key path out a sequence of
	 * (elementary) keys as components.
	 *
	 * <p>
	 * The function is shared per syntax instance and delegates to
	 * {@link #joinAndValidate(Iterable)}. <b>Each</b> key in the sequence
	 * needs to be valid elementary key.
	 *
	 * @return key path reducer (never <code>null</code>)
	 * @see #joinAndValidate(Iterable)
	 */
	@Nonnull
	public Function<Iterable<? extends CharSequence>, PropKey> getPathReducer() {
	    // Weak keys compare syntaxes by identity, so each instance gets its own reducer. Weak
	    // values let an unused reducer be collected and rebuilt on the next call.
	    return PATH_REDUCERS.getUnchecked(this);
	}

	/**
	 * Construct a key path (canonical form) out of the given argument, and
	 * ensure that it is a valid syntactical representation of a key.
	 *
	 * <p>
	 * <b>Each</b> key in the sequence needs to be valid elementary key.
	 *
	 * @param keys
	 *            hierarchical key components (in order) (never
	 *            <code>null</code>)
	 * @return key
	 * @see #getPathReducer()
	 */
	@Nonnull
	public PropKey joinAndValidate(final Iterable<? extends CharSequence> keys) {
	    // Each component must itself be a valid key, because the whole joined path is validated.
	    return validate(this.keyJoiner.join(keys));
	}

	// ~ parser

	@Override
	@SuppressWarnings("null")
	protected List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> fromRepresentation(
		final Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> r) {
	    // Absent becomes null, which formatTo rejects.
	    return r.orNull();
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * <b>Caution</b>: This is a partial ordering, no full consistency!
	 * <ul>
	 * <li>by key path parts: compares the parts lexicographically, using the
	 * parsed ordering of the key syntax</li>
	 * </ul>
	 *
	 * @see #parsedOrdering()
	 */
	@SuppressWarnings("null")
	@Override
	public Ordering<CharSequence> ordering() {
	    return this.ordering;
	}

	@SuppressWarnings("null")
	@Override
	public Ordering<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> parsedOrdering() {
	    return this.parsedOrdering;
	}

	private static Ordering<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> createParsedOrdering(
		final KeySyntax keySyntax) {
	    // Paths are compared segment by segment with the key ordering. A path that is a prefix of
	    // a longer one sorts first, and results that unwrap to null sort after all others.
	    return keySyntax.parsedOrdering().lexicographical().nullsLast()
		    .onResultOf(Fun.getOrNull(Fun
			    .<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> identity()));
	}

	@Override
	public Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> parse(
		final CharSequence input) {
	    // Null input yields absent instead of an exception.
	    if (input == null) {
		return Optional.absent();
	    }
	    // Interning makes the cache key a PropKey, whose equality and hash follow its string
	    // content.
	    final PropKey keyPath = PropKey.create(input);
	    final Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> cached = lookupCached(keyPath);
	    // Each segment goes through the key syntax parser, which logs and rethrows. An invalid
	    // segment therefore makes this method throw a SyntaxException. An absent result comes back
	    // only for null input.
	    return cached == null ? cacheParsed(keyPath,
		    FluentIterable.from(this.keySplitter.split(keyPath)).transform(
			    this.keySyntax.parser()).toList()) : cached;
	}

	@Override
	protected Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> handleParseException(
		final RuntimeException e, final CharSequence input) {
	    // in contrast to super class, NO rethrowing here -> we ignore return
	    // type
	    if (VERBOSE) {
		LOG.debug("parsing key path failed [input: '{}']: {}", input,
			e.getMessage());
	    }
	    // This does not rethrow, unlike the base class, so parser() and ordering() map an
	    // unparsable path to absent instead of failing.
	    return Optional.absent();
	}

	@Override
	protected PropKey normalizedType(final String s) {
	    return PropKey.create(s);
	}

	// ~ formatter

	@Override
	protected StringBuilder formatTo(
		final StringBuilder b,
		final boolean validate,
		final Iterable<? extends Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>>> formattableRepresentation) {
	    if (formattableRepresentation == null) {
		throw failFormat("null");
	    }
	    // NOTE: nullness forbidden, but skipped nulls are allowed
	    return this.keyJoiner.appendTo(
		    b,
		    FluentIterable.from(formattableRepresentation)
			    .filter(Predicates.notNull())
			    .transform(this.keySyntax.formatter(validate)));
	}

	// ~ caching

	@CheckForNull
	private Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> lookupCached(
		final PropKey keyPath) {
	    // This returns null when caching is disabled or the path has not been stored yet.
	    return Caching.lookup(this.keyPathsCache, keyPath);
	}

	@Nonnull
	private Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> cacheParsed(
		final PropKey inputKeyPath,
		final List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> keyPath) {
	    final boolean cachable = this.keySyntax.allCacheable(keyPath);
	    // Paths containing a key dimension, or an index above 64, are returned without being
	    // counted or stored.
	    if (!cachable) {
		// paths with uncachable dimensions are never cached
		return Optional.of(keyPath);
	    }
	    // only cache paths that have been parsed often enough
	    final int parsedCount = Caching.incrementCounter(
		    this.keyPathsParseCounter, inputKeyPath);
	    // The counter starts at 0 and incrementAndGet returns 1 on the first parse. A cacheable
	    // path is therefore parsed fresh seven times and stored on its eighth parse. With caching
	    // disabled the count is always -1, so the path is never stored.
	    if (parsedCount < MINIMAL_PARSE_COUNT) {
		return Optional.of(keyPath);
	    }
	    // Once the path is stored, its counter entry is dropped. The counter cache is bounded, so
	    // it may also evict an entry before the eighth parse, which restarts the count for that
	    // path.
	    Caching.remove(this.keyPathsParseCounter, inputKeyPath);
	    // The result may be a value stored earlier for the same path, so concurrent parses end up
	    // sharing one list.
	    return Caching.putIfAbsent(this.keyPathsCache, inputKeyPath,
		    Optional.of(keyPath));
	}

	@Override
	public void showCaches() {
	    Caching.showCache("paths", this.keyPathsCache);
	    this.keySyntax.showCaches();
	}

    }

    /**
     * Key syntax element (excluding path). Can be parsed or formatted directly
     * without creating objects of type {@link PropKey} first.
     *
     * <p>
     * Elementary keys, which can be combined by {@link KeyPathSyntax}:
     *
     * <pre>
     * KEY_NAME_PATTERN: [a-z][a-z0-9-]*  (also KEY_DIMENSION_PATTERN and enumerable dimensions)
     *
     * DIMENSIONS ::= DIMENSION+
     *
     * DIMENSION ::= INDEX_DIMENSION | KEY_DIMENSION | ENUMERABLE_DIMENSION
     *
     * KEY_DIMENSION ::= '*' KEY_DIMENSION_PATTERN
     *
     * ENUMERABLE_DIMENSION ::= '@' ENUM_DIMENSION_PATTERN
     *
     * INDEX_DIMENSION ::= '!' INDEX_DIMENSION_PATTERN
     *
     * INDEX_DIMENSION_PATTERN: [0-9]+
     *
     * ENUM_DIMENSION_PATTERN: [a-z][a-z0-9-]*
     *
     * TAGS ::= '(' TAG_PATTERN ( '+' TAG_PATTERN)* ')'
     *
     * TAG_PATTERN: [a-z][a-z0-9-]*
     * </pre>
     */
    public static class KeySyntax
	    extends
	    AbstractSyntaxElement<Tuple3<Pattern, DimensionsSyntax, TagsSyntax>, Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>, Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>>, PropKey> {

	private static final int KEYS_CACHE_SIZE = 16384;

	private final Cache<String, Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> keyCache = Caching
		.createCache("KEYS", KEYS_CACHE_SIZE);

	private final Pattern keyPattern;
	private final DimensionsSyntax dimensionsSyntax;
	private final TagsSyntax tagsSyntax;
	private final Ordering<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> parsedOrdering;
	private final Ordering<CharSequence> ordering;

	// ~ constructors

	protected KeySyntax(final Pattern keyPattern,
		final DimensionsSyntax dimensionsSyntax,
		final TagsSyntax tagsSyntax) {
	    this.keyPattern = keyPattern;
	    this.dimensionsSyntax = dimensionsSyntax;
	    this.tagsSyntax = tagsSyntax;
	    // parsedOrdering must be built before ordering, which wraps it with the parser.
	    this.parsedOrdering = createParsedOrdering();
	    this.ordering = this.parsedOrdering.onResultOf(parser());
	}

	protected KeySyntax() {
	    // By default, key names, key and enum dimension values, and tags all use
	    // IDENTIFIER_PATTERN.
	    this(IDENTIFIER_PATTERN, new DimensionsSyntax(), new TagsSyntax());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return {@link #keyPattern} + {@link DimensionsSyntax} +
	 *         {@link TagsSyntax}
	 */
	@Override
	public Tuple3<Pattern, DimensionsSyntax, TagsSyntax> getSyntaxSpec() {
	    return Tuples.triple(this.keyPattern, this.dimensionsSyntax,
		    this.tagsSyntax);
	}

	// ~ parser

	@Override
	@SuppressWarnings("null")
	protected Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>> fromRepresentation(
		final Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> r) {
	    return r;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * <b>Caution</b>: This is a partial ordering, no full consistency!
	 * <ul>
	 * <li>by key name</li>
	 * <li>by dimensions</li>
	 * <li>by tags</li>
	 * </ul>
	 *
	 * @see #parsedOrdering()
	 */
	@Override
	@SuppressWarnings("null")
	public Ordering<CharSequence> ordering() {
	    return this.ordering;
	}

	@Override
	@SuppressWarnings("null")
	public Ordering<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> parsedOrdering() {
	    return this.parsedOrdering;
	}

	private Ordering<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> createParsedOrdering() {
	    final Function<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>, String> fst = Tuples
		    .getter(Tuple3.class, 0);
	    final Function<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>, List<Tuple2<DimensionType, Object>>> snd = Tuples
		    .getter(Tuple3.class, 1);
	    final Function<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>, Set<String>> thd = Tuples
		    .getter(Tuple3.class, 2);

	    // Keys are ordered by name first, then by dimensions, then by tags.
	    final Ordering<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> keyComp = Ordering
		    .natural().onResultOf(fst);
	    final Ordering<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> dimComp = this.dimensionsSyntax
		    .parsedOrdering().onResultOf(snd);
	    final Ordering<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>> tagComp = this.tagsSyntax
		    .parsedOrdering().onResultOf(thd);
	    return Ordering
		    .compound(ImmutableList.of(keyComp, dimComp, tagComp));
	}

	@Override
	public Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> parse(
		final CharSequence input) {
	    if (input == null) {
		throw failParse("null");
	    }
	    // The key cache is keyed by canonical format, so only input already in canonical form hits
	    // it. For example, "a(y+x)" misses, but its parse is stored under "a(x+y)".
	    final Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> cached = lookupCached(input);
	    if (cached != null) {
		return cached;
	    }
	    final int totalLength = input.length();
	    final Matcher km = this.keyPattern.matcher(input);
	    // lookingAt accepts a prefix match. The rest of the input must then be consumed by
	    // dimensions and tags, or the trailing-content check below fails.
	    if (!km.lookingAt()) {
		failParse("key pattern does not match: %s", this.keyPattern
			.pattern());
	    }
	    final int kLenght = km.end();
	    // The name is interned so parsed names share String instances.
	    final String k = STRINGS.intern(input.subSequence(0, kLenght)
		    .toString());
	    // Here the name covers the whole input, so there are neither dimensions nor tags.
	    if (kLenght == totalLength) { // no dimensions or tags
		return cacheParsed(Tuples.triple(k, NO_DIMENSIONS, NO_TAGS));
	    }
	    // Dimensions must come before tags. In "a(x)!1" the tags consume "(x)", and "!1" is
	    // rejected as trailing content.
	    CharSequence rest = input.subSequence(kLenght, totalLength);
	    final Tuple3<CharSequence, List<Tuple2<DimensionType, Object>>, Boolean> dimensionInfos = this.dimensionsSyntax
		    .findDimensions(rest);
	    final List<Tuple2<DimensionType, Object>> dims;
	    final boolean cachable;
	    // Null means the rest does not start with a dimension symbol. The rest is then passed
	    // unchanged to the tag parser.
	    if (dimensionInfos == null) {
		dims = NO_DIMENSIONS;
		cachable = true;
	    } else {
		rest = dimensionInfos.getFirst();
		dims = dimensionInfos.getSecond();
		cachable = dimensionInfos.getThird();
	    }
	    final Tuple2<CharSequence, Set<String>> tagsInfo = this.tagsSyntax
		    .findTags(rest);
	    final Set<String> tags;
	    if (tagsInfo == null) {
		tags = NO_TAGS;
	    } else {
		rest = tagsInfo.getFirst();
		tags = tagsInfo.getSecond();
	    }
	    final Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> key = Tuples
		    .triple(k, dims, tags);
	    if (rest.length() > 0) {
		failParse("parsed %s, but got trailing content: %s", key, rest);
	    }
	    // A key with an uncachable dimension is returned without being stored, the same rule as
	    // for paths.
	    return cachable ? cacheParsed(key) : key;
	}

	@Override
	protected PropKey normalizedType(final String s) {
	    return PropKey.create(s);
	}

	// ~ formatter

	@Override
	protected StringBuilder formatTo(
		final StringBuilder b,
		final boolean validate,
		final Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>> keyDimsAndTags) {
	    if (keyDimsAndTags == null) {
		throw failFormat("null");
	    }
	    final String key = keyDimsAndTags.getFirst();
	    @SuppressWarnings("null")
	    final Iterable<? extends Tuple2<DimensionType, ?>> dims = keyDimsAndTags
		    .getSecond();
	    final Iterable<?> tags = keyDimsAndTags.getThird();
	    // Unlike parsing, formatting requires the whole name to match the pattern, not just a
	    // prefix.
	    if (validate && !this.keyPattern.matcher(key).matches()) {
		throw failFormat("key %s does not match pattern /%s/", key,
			this.keyPattern.pattern());
	    }
	    b.append(key);
	    // Null or empty dimensions and tags append nothing, so a bare name formats as just the
	    // name.
	    final boolean hasDims = dims != null && !Iterables.isEmpty(dims);
	    if (hasDims) {
		this.dimensionsSyntax.formatTo(b, validate, dims);
	    }
	    final boolean hasTags = tags != null && !Iterables.isEmpty(tags);
	    if (hasTags) {
		this.tagsSyntax.formatTo(b, validate, tags);
	    }
	    return b;
	}

	// ~ caching

	@CheckForNull
	private Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> lookupCached(
		final CharSequence key) {
	    // The cache is keyed by String, so the input is converted before lookup.
	    return Caching.lookup(this.keyCache, key.toString());
	}

	@Nonnull
	private Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> cacheParsed(
		final Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>> key) {
	    // Validation is skipped because the tuple was just produced by parsing.
	    final String canonicalFormat = format(false, key).toString();
	    return Caching.putIfAbsent(this.keyCache, canonicalFormat, key);
	}

	// ~ other

	/*
	 * this method is rather NON-SUPERTYPE-like ;)
	 */
	public boolean allCacheable(
		final Iterable<? extends Tuple3<?, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ?>> keys) {
	    for (final Tuple3<?, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ?> key : keys) {
		if (!this.dimensionsSyntax.allCachable(key.getSecond())) {
		    return false;
		}
	    }
	    return true;
	}

	@Override
	public void showCaches() {
	    Caching.showCache("keys", this.keyCache);
	    this.dimensionsSyntax.showCaches();
	    this.tagsSyntax.showCaches();
	}

    }

    /**
     * Implementation of dimensions syntax for elementary keys.
     *
     * <p>
     * Index dimensions:
     *
     * <pre>
     * INDEX_DIMENSION_PATTERN: [0-9]+
     * </pre>
     *
     * <p>
     * Enumerable dimensions:
     *
     * <pre>
     * ENUM_DIMENSION_PATTERN: [a-z][a-z0-9-]*
     * </pre>
     */
    private static class DimensionsSyntax
	    extends
	    AbstractSyntaxElement<Map<DimensionType, Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>>, List<Tuple2<DimensionType, Object>>, Iterable<? extends Tuple2<DimensionType, ?>>, String> {

	/**
	 * Indices greater than this value are not cached.
	 */
	private static final int MAX_CACHABLE_INDEX = 64;

	private static final Predicate<Object> IS_CACHABLE_INDEX = new Predicate<Object>() {
	    @Override
	    public boolean apply(final Object idx) {
		// Non-Integer values are never cachable. For example, "!64" is cachable and "!65" is not.
		return idx instanceof Integer ? ((Integer) idx).intValue() <= MAX_CACHABLE_INDEX
			: false;
	    }
	};

	private final Map<DimensionType, Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>> dimensionsSyntax;

	// ~ constructor

	protected DimensionsSyntax(
		final Map<DimensionType, ? extends Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>> dimensionsSyntax) {
	    // The argument is copied into a new EnumMap, so later changes to it do not affect this
	    // syntax. An empty argument that is not an EnumMap makes the EnumMap copy constructor
	    // throw IllegalArgumentException.
	    this.dimensionsSyntax = Maps.newEnumMap(dimensionsSyntax);
	}

	protected DimensionsSyntax() {
	    this(defaultDimensionSyntax());
	}

	/**
	 * Create instance (component-wise) of default {@link DimensionType}
	 * definitions.
	 *
	 * <pre>
	 * KEY_DIMENSION_PATTERN: [a-z][a-z0-9-]*
	 * INDEX_DIMENSION_PATTERN: [0-9]+
	 * ENUM_DIMENSION_PATTERN: [a-z][a-z0-9-]*
	 * </pre>
	 */
	private static Map<DimensionType, Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>> defaultDimensionSyntax() {
	    final Map<DimensionType, Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>> syntax = Maps.newEnumMap(DimensionType.class);
	    final Function<String, String> dimensionsValues = Interners
		    .<String> asFunction(STRINGS);
	    // Key dimension values are never cachable, enum values always are, and index values only
	    // up to MAX_CACHABLE_INDEX.
	    syntax.put(DimensionType.KEY, dimensionSyntax('*', IDENTIFIER_PATTERN,
		    dimensionsValues,
		    Predicates.<Object> alwaysFalse()));
	    syntax.put(DimensionType.ENUM, dimensionSyntax('@', IDENTIFIER_PATTERN,
		    dimensionsValues,
		    Predicates.<Object> alwaysTrue()));
	    syntax.put(DimensionType.INDEX,
		    dimensionSyntax('!', Pattern.compile("\\d+"),
			    Fun.fn("Integer::valueOf(String)"), IS_CACHABLE_INDEX));
	    return syntax;
	}

	// helper for typed tuple construction
	private static Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>> dimensionSyntax(
		final char symbol,
		final Pattern pattern,
		final Function<? super String, ? extends Object> parser,
		final Predicate<Object> cachable) {
	    return Tuples.quadruple(symbol, pattern, parser, cachable);
	}

	@Override
	public Map<DimensionType, Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>> getSyntaxSpec() {
	    return this.dimensionsSyntax;
	}

	@Override
	protected Map<DimensionType, Tuple2<Character, Pattern>> getSpecForToString() {
	    // Only the symbol and pattern of each type are shown; the parser and predicate functions
	    // are left out.
	    return Maps.transformValues(this.dimensionsSyntax,
		    SpecForToStringTransformer.INSTANCE);
	}

	private static enum SpecForToStringTransformer
		implements
		Function<Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>>, Tuple2<Character, Pattern>> {
	    INSTANCE;
	    @Override
	    public Tuple2<Character, Pattern> apply(
		    final Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>> dimSyntax) {
		assert dimSyntax != null;
		return Tuples.pair(dimSyntax.getFirst(), dimSyntax.getSecond());
	    }
	}

	// ~ parser
	@Override
	@SuppressWarnings("null")
	protected List<Tuple2<DimensionType, Object>> fromRepresentation(
		final List<Tuple2<DimensionType, Object>> r) {
	    return r;
	}

	@Override
	public Ordering<? super List<Tuple2<DimensionType, Object>>> parsedOrdering() {
	    // Lists are compared element by element, and a list that is a prefix of another sorts
	    // first.
	    return Ordering.natural().lexicographical();
	}

	@Override
	@SuppressWarnings("null")
	public List<Tuple2<DimensionType, Object>> parse(
		final CharSequence input) {
	    if (input == null) {
		throw failParse("null");
	    }
	    final Tuple3<CharSequence, List<Tuple2<DimensionType, Object>>, Boolean> infos = findDimensions(input);
	    return infos == null ? NO_DIMENSIONS : infos.getSecond();
	}

	@CheckForNull
	public Tuple3<CharSequence, List<Tuple2<DimensionType, Object>>, Boolean> findDimensions(
		final CharSequence restOfKey) {
	    Tuple3<CharSequence, Tuple2<DimensionType, Object>, Boolean> dimensionInfo = nextDimensionInfo(restOfKey);
	    if (dimensionInfo == null) {
		// Null, rather than an empty list, tells the caller that nothing was consumed and the rest
		// is unchanged.
		return null;
	    }
	    CharSequence rest = null;
	    final ImmutableList.Builder<Tuple2<DimensionType, Object>> dims = ImmutableList
		    .<Tuple2<DimensionType, Object>> builder();
	    boolean cachable = true;
	    while (dimensionInfo != null) {
		rest = dimensionInfo.getFirst();
		dims.add(dimensionInfo.getSecond());
		cachable &= dimensionInfo.getThird();
		// The loop runs until the rest no longer starts with a dimension symbol. cachable stays
		// true only if every value passed its type's predicate.
		dimensionInfo = nextDimensionInfo(rest);
	    }
	    @SuppressWarnings("null")
	    final List<Tuple2<DimensionType, Object>> dimensions = dims
		    .build();
	    return Tuples.triple(rest, dimensions, cachable);
	}

	@CheckForNull
	private Tuple3<CharSequence, Tuple2<DimensionType, Object>, Boolean> nextDimensionInfo(
		final CharSequence restOfKey) {
	    final int len = restOfKey.length();
	    if (len < 1) {
		return null;
	    }
	    // Types are tried in the order INDEX, ENUM, KEY. The order only matters if two types share
	    // a symbol.
	    assert DimensionType.values().length == 3 : "if new types are introduced, they must be added here";
	    final Tuple3<CharSequence, Tuple2<DimensionType, Object>, Boolean> idx = tryFindDimensionType(
		    DimensionType.INDEX, restOfKey);
	    if (idx != null) {
		return idx;
	    }
	    final Tuple3<CharSequence, Tuple2<DimensionType, Object>, Boolean> enumerable = tryFindDimensionType(
		    DimensionType.ENUM, restOfKey);
	    if (enumerable != null) {
		return enumerable;
	    }
	    final Tuple3<CharSequence, Tuple2<DimensionType, Object>, Boolean> key = tryFindDimensionType(
		    DimensionType.KEY, restOfKey);
	    return key;
	}

	@CheckForNull
	private Tuple3<CharSequence, Tuple2<DimensionType, Object>, Boolean> tryFindDimensionType(
		final DimensionType dimType, final CharSequence restOfKey) {
	    final int len = restOfKey.length();
	    if (len < 1) {
		return null;
	    }
	    // The map must hold an entry for every DimensionType. A missing entry makes the symbol
	    // check below throw a NullPointerException.
	    final Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>> dimSyntax = this.dimensionsSyntax
		    .get(dimType);
	    // Once the first character is this type's symbol, the value must match this type's
	    // pattern. There is no fallback to another dimension type.
	    if (restOfKey.charAt(0) == dimSyntax.getFirst().charValue()) {
		final Pattern dimPattern = dimSyntax.getSecond();
		final Function<? super String, ? extends Object> dimParser = dimSyntax
			.getThird();
		final Predicate<Object> cachable = dimSyntax.getFourth();
		final Matcher dimMatcher = dimPattern.matcher(restOfKey
			.subSequence(1, len));
		if (!dimMatcher.lookingAt()) {
		    throw failParse(
			    "dimension pattern for %s /%s/ does not match. (rest: %s) ",
			    dimType, dimPattern.pattern(), restOfKey);
		}
		// One is added for the symbol. For "!12@x" the matcher sees "12@x" and ends at 2, so
		// dimLength is 3, the value is parsed from "12", and the rest is "@x".
		final int dimLength = 1 + dimMatcher.end();
		final Object dimValue = dimParser.apply(restOfKey.subSequence(1,
			dimLength).toString());
		final Tuple2<DimensionType, Object> dimInfo = Tuples.pair(dimType,
			dimValue);
		return Tuples.triple(restOfKey.subSequence(dimLength, len),
			dimInfo, cachable.apply(dimValue));
	    }
	    return null;
	}

	@Override
	protected String normalizedType(final String s) {
	    return s;
	}

	// ~ formatter

	@Override
	protected StringBuilder formatTo(final StringBuilder b,
		final boolean validate,
		final Iterable<? extends Tuple2<DimensionType, ?>> dims) {
	    if (dims == null) {
		return b;
	    }
	    for (final Tuple2<DimensionType, ?> dim : dims) {
		final Tuple4<Character, Pattern, Function<? super String, ? extends Object>, Predicate<Object>> syntax = this.dimensionsSyntax
			.get(dim.getFirst());
		// A null value formats as an empty string. With validation, every default pattern rejects
		// it because each requires at least one character. Without validation, only the symbol is
		// written.
		final String dimValue = Objects.toString(dim.getSecond(), "");
		if (validate) {
		    final Pattern dimPattern = syntax.getSecond();
		    if (!dimPattern.matcher(dimValue).matches()) {
			throw failFormat(
				"dimension %s does not match pattern /%s/", dim,
				dimPattern.pattern());
		    }
		}
		b.append(syntax.getFirst().charValue());
		b.append(dimValue);
	    }
	    return b;
	}

	// ~ other

	/*
	 * this method is rather NON-SUPERTYPE-like ;)
	 */
	public boolean allCachable(
		final Iterable<? extends Tuple2<DimensionType, ?>> dimensions) {
	    // An empty iterable counts as cachable.
	    for (final Tuple2<DimensionType, ?> dimension : dimensions) {
		if (!this.dimensionsSyntax.get(dimension.getFirst())
			.getFourth().apply(dimension.getSecond())) {
		    return false;
		}
	    }
	    return true;
	}

    }

    private static class TagsSyntax
	    extends
	    AbstractSyntaxElement<Tuple4<Character, Character, Pattern, Character>, Set<String>, Iterable<?>, String> {

	private static final int TAG_SETS_CACHE_SIZE = 128;

	private final Cache<String, Set<String>> tagsCache = Caching
		.createCache("TAGS", TAG_SETS_CACHE_SIZE);

	private final char tagsStart;
	private final char tagsEnd;
	private final char tagSeparator;

	private final Splitter tagSplitter;
	private final Joiner tagJoiner;
	private final Pattern tagPattern;

	// ~ constructors

	protected TagsSyntax(final char tagsStart, final char tagSeparator,
		final Pattern tagPattern,
		final char tagsEnd) {
	    this.tagsStart = tagsStart;
	    this.tagSeparator = tagSeparator;
	    this.tagSplitter = Splitter.on(tagSeparator).omitEmptyStrings();
	    this.tagJoiner = Joiner.on(tagSeparator).skipNulls();
	    this.tagPattern = tagPattern;
	    this.tagsEnd = tagsEnd;
	}

	protected TagsSyntax() {
	    this('(', '+', IDENTIFIER_PATTERN, ')');
	}

	@Override
	public Tuple4<Character, Character, Pattern, Character> getSyntaxSpec() {
	    return Tuples.quadruple(this.tagsStart, this.tagSeparator,
		    this.tagPattern, this.tagsEnd);
	}

	// ~ parser

	@Override
	@SuppressWarnings("null")
	protected Set<String> fromRepresentation(final Set<String> r) {
	    return r;
	}

	@Override
	public Ordering<? super Set<String>> parsedOrdering() {
	    // Both sets are sorted, so they are compared tag by tag in sorted order, with a prefix
	    // sorting first.
	    return Ordering.natural().lexicographical();
	}

	@Nonnull
	private String validateTagPattern(final String tag) {
	    if (!this.tagPattern.matcher(tag).matches()) {
		throw failParse("tag %s does not match pattern /%s/", tag,
			this.tagPattern.pattern());
	    }
	    return tag;
	}

	@Override
	@SuppressWarnings("null")
	public Set<String> parse(final CharSequence input) {
	    if (input == null) {
		throw failParse("null");
	    }
	    final Tuple2<CharSequence, Set<String>> tags = findTags(input);
	    return tags == null ? NO_TAGS : tags.getSecond();
	}

	@SuppressWarnings("unused")
	@CheckForNull
	protected Tuple2<CharSequence, Set<String>> findTags(
		final CharSequence restOfKey) {
	    final int len = restOfKey.length();
	    // A lone start character is not taken as tags, so it remains trailing content for the
	    // caller.
	    if (len < 2) { // '(x', '(x)' at least two symbols
		return null;
	    }
	    final char first = restOfKey.charAt(0);
	    if (first != this.tagsStart) {
		return null;
	    }
	    final String r = restOfKey.toString();
	    // The last end character is used, so everything between the start character and it counts
	    // as tag text. For example, "(a)(b)" yields the tag "a)(b", which fails the tag pattern.
	    final int endPos = r.lastIndexOf(this.tagsEnd);
	    // With no end character lastIndexOf returns -1, as for "(x".
	    if (endPos < 1) {
		throw failParse("tags not properly delimited");
	    }
	    final CharSequence restAfterTags = restOfKey.subSequence(endPos + 1,
		    len);
	    // cache lookup only if nothing follows the tags
	    @SuppressWarnings("unused")
	    final Set<String> cached = restAfterTags.toString().length() < 1 ? lookupCached(r)
		    : null;
	    // Tag cache keys are canonical text such as "(a+b)", so only sorted, duplicate-free input
	    // hits.
	    if (cached != null) {
		return Tuples.pair(restAfterTags, cached);
	    }
	    // The sorted set orders and deduplicates, so "(b+a+a)" parses to [a, b].
	    final ImmutableSortedSet.Builder<String> tags = ImmutableSortedSet
		    .<String> naturalOrder();
	    // Empty parts are skipped, so "()" yields an empty set and "(a++b)" equals "(a+b)".
	    for (final String tag : this.tagSplitter.split(restOfKey.subSequence(
		    1, endPos))) {
		tags.add(STRINGS.intern(validateTagPattern(tag)));
	    }
	    return Tuples.pair(restAfterTags, cacheParsed(tags.build()));
	}

	@Override
	protected String normalizedType(final String s) {
	    return s;
	}

	// ~ formatter

	@Override
	protected StringBuilder formatTo(final StringBuilder b,
		final boolean validate,
		final Iterable<?> tags) {
	    if (tags == null) {
		return b;
	    }
	    // Tags must be non-null and mutually comparable, or ImmutableSortedSet.copyOf throws.
	    // Duplicates collapse into one.
	    final Set<Object> sorted = ImmutableSortedSet.copyOf(tags);
	    // An empty set appends nothing, so "()" is never written.
	    if (sorted.isEmpty()) {
		return b;
	    }
	    if (validate) {
		for (final Object tag : sorted) {
		    validateTagPattern(Objects.toString(tag));
		}
	    }
	    b.append(this.tagsStart);
	    this.tagJoiner.appendTo(b, sorted);
	    b.append(this.tagsEnd);
	    return b;
	}

	// ~ caching

	@CheckForNull
	private Set<String> lookupCached(final CharSequence tags) {
	    return Caching.lookup(this.tagsCache, tags.toString());
	}

	@Nonnull
	private Set<String> cacheParsed(final Set<String> tags) {
	    final String canonicalFormat = format(false, tags);
	    return Caching.putIfAbsent(this.tagsCache, canonicalFormat, tags);
	}

	@Override
	public void showCaches() {
	    Caching.showCache("tags", this.tagsCache);
	}

    }

}
