package ch.ipi.esv.util.global.tuneables;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a mechanism to let the developer modify and test
 * application behaviour by reading out dynamic configuration parameters
 * from the System properties, grouped by a domain class.
 * 
 */
public class Tunables {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Tunables.class);

	/**
	 * Function that queries the System properties and creates a domain
	 * map for a give domain.
	 */
	private static final Function<String, TunableDomain> CREATE_DOMAIN = new Function<String, TunableDomain>() {
		@Override
		public TunableDomain apply(@Nonnull final String prefix) {
			// Only runs with assertions enabled; the cache never passes a null key.
			assert null != prefix;
			/* Grab the system properties. */
			final Map source = System.getProperties();
			// Properties locks on itself in its own methods, so holding that lock keeps
			// setProperty from changing entries while they are being copied.
			synchronized (source) {
				// Builds a snapshot, so later property changes show up only after the cache entry
				// is invalidated or collected.
				return new TunableDomain(prefix, withStrippedPrefix(prefix, source));
			}
		}
	};

	/**
	 * Cache mapping the prefix to its domain.
	 */
	private static final LoadingCache<String, TunableDomain> DOMAINS = CacheBuilder.newBuilder().softValues()
			.build(CacheLoader.from(CREATE_DOMAIN));

	private Tunables() {
	}

	/**
	 * Dumps all set domains to the log.
	 */
	public static void dumpToLog() {
		boolean dumped = false;
		// The cache may be changed concurrently, and soft values can be dropped, so only domains
		// still cached are logged. The sorted copy gives a stable order by prefix.
		for (final Map.Entry<String, TunableDomain> prefixAndDomain : ImmutableSortedMap.copyOf(DOMAINS.asMap())
				.entrySet()) {
			final TunableDomain domain = prefixAndDomain.getValue();
			if (!domain.isEmpty()) {
				LOG.info("{}{}", prefixAndDomain.getKey(), domain);
				dumped = true;
			}
		}
		if (!dumped) {
			LOG.info("no tunables active");
		}
	}

	/**
	 * Later calls for the same class return the cached snapshot, not a fresh read of the
	 * properties.
	 */
	public static TunableDomain allOf(final Class<?> domain) {
		return DOMAINS.getUnchecked(getPrefix(domain));
	}

	public static String put(final Class<?> domain, final String key, final String value) {
		// For class ch.x.Foo and key "disable", the property name is "ch.x.Foo.disable".
		final String k = getKey(domain, key);
		// A null value makes setProperty throw NullPointerException before the cache is touched.
		final String prev = System.setProperty(k, value);
		/* Invalidate the cache since its content has changed now .*/
		DOMAINS.invalidate(getPrefix(domain));
		return prev;
	}

	/**
	 * This method verifies if a system property is set for the given domain and returns its value if
	 * it exists. Otherwise -- if it doesn't exist, a defaultValue is used as return value. If the method is
	 * used on class A and 'property' is given as key, a system property may be called A.property.
	 * 
	 * @param domain The domain where we're looking for the system property.
	 * @param key The key for which to search the value.
	 * @param defaultValue The defaultValue which is returned if no value can be found.
	 * @return The value of the system property or the defaultValue.
	 */
	@Nonnull
	public static String getString(final Class<?> domain, final String key, final String defaultValue) {
		/* Query all system properties for the given domain. */
		return allOf(domain).getString(key, defaultValue);
	}

	/**
	 * This is a shorthand for {@link #getDisabled(Class, boolean)} with a <code>false</code> default value.
	 * 
	 * @see #getDisabled(Class, boolean)
	 */
	public static boolean getDisabled(final Class<?> domain) {
		return getDisabled(domain, false);
	}

	/**
	 * This is a shorthand for {@link #getBoolean(Class, String, boolean)} that accepts the common <code>disable</code> key as its key.
	 * 
	 * @see #getBoolean(Class, String, boolean)
	 */
	public static boolean getDisabled(final Class<?> domain, final boolean defaultDisable) {
		return getBoolean(domain, "disable", defaultDisable);
	}

	/**
	 * This is a shorthand for {@link #getBoolean(Class, String, boolean)} that accepts the common <code>verbose</code> key as its key.
	 * 
	 * @see #getBoolean(Class, String, boolean)
	 */
	public static boolean getVerbose(final Class<?> domain, final boolean defaultVerbose) {
		return getBoolean(domain, "verbose", defaultVerbose);
	}

	/**
	 * This operation verifies if a system property is set for the given domain
	 * and returns its value if it exists. If no system property exists the
	 * default value is returned. If the method is used on class A and "property"
	 * is given as key, a system property may be called A.property.
	 * 
	 * @param domain The domain where we're looking for the system property.
	 * @param key The key for which to search the value.
	 * @param defaultValue The default value which is returned if no value can be
	 *          found.
	 * @return The boolean value represented by the domain or default value.
	 */
	public static boolean getBoolean(final Class<?> domain, final String key, final boolean defaultValue) {
		/* Query all system properties for the given domain. */
		return allOf(domain).getBoolean(key, defaultValue);
	}

	public static int getInteger(final Class<?> domain, final String key, final int defaultValue) {
		return allOf(domain).getInteger(key, defaultValue);
	}

	public static long getLong(final Class<?> domain, final String key, final long defaultValue) {
		return allOf(domain).getLong(key, defaultValue);
	}

	@Nonnull
	public static <E extends Enum<E>> E getEnum(final Class<?> domain, final String key, final E defaultValue) {
		return allOf(domain).getEnum(key, defaultValue);
	}

	private static String getKey(final Class<?> domain, final String key) {
		return getPrefix(domain) + key;
	}

	private static String getPrefix(final Class<?> domain) {
		// Uses the binary name, so a nested class gives "ch.x.Outer$Inner.", not
		// "ch.x.Outer.Inner.".
		return domain.getName() + '.';
	}

	/**
	 * Keys are returned without the prefix: with prefix "ch.x.Foo.", "ch.x.Foo.disable" becomes
	 * "disable". The result is immutable.
	 */
	private static Map<String, String> withStrippedPrefix(final String prefix, final Map<String, String> prefixed) {
		final int prefixLength = prefix.length();
		/* Build a builder map that will only contain the domain map. */
		final ImmutableMap.Builder<String, String> m = ImmutableMap.builder();
		/* Filter out all unwanted property entries. */
		final Map<String, String> withPrefix = Maps.filterEntries(prefixed, prefixFilterFor(prefix));
		/* Insert all entries into the builder. */
		for (final Map.Entry<String, String> tunable : withPrefix.entrySet()) {
			/* Since we know the filter above, we know that there is a prefix present. */
			final String k = tunable.getKey().substring(prefixLength);
			final String v = tunable.getValue();
			// Property keys are unique, so the builder never sees a duplicate key.
			m.put(k, v);
		}
		return m.build();
	}

	private static Predicate<Map.Entry<String, String>> prefixFilterFor(final String prefix) {
		return new Predicate<Map.Entry<String, String>>() {
			@Override
			public boolean apply(final Map.Entry<String, String> e) {
				assert e != null;
				final String k = e.getKey();
				return k.startsWith(prefix);
			}
		};
	}

	public static class TunableDomain extends ForwardingMap<String, String> {
		private final String prefix;

		private final Map<String, String> tunables;

		public TunableDomain(final String prefix, final Map<String, String> tunables) {
			this.prefix = prefix;
			this.tunables = tunables;
		}

		@Override
		protected Map<String, String> delegate() {
			return this.tunables;
		}

		@CheckForNull
		private String use(final String key, final String defaultDescription) {
			final String value = get(key);
			if (null == value) {
				LOG.debug("'{}{}' has been queried, the value was not set, using default '{}'.", this.prefix, key, defaultDescription);
				/* Means that the value has not been set and we use the default one. */
			} else {
				LOG.debug("'{}{}' has been queried, the value was '{}'.", this.prefix, key, value);
			}
			return value;
		}

		/**
		 * Get a value represented as a string. If the value is not set, the default value - which may also be <code>null</code> -
		 * is returned. In any case the method may return <code>null</code> iff the defaultValue parameter is also <code>null</code>.
		 *
		 * @param key The key for which to search the value.
		 * @param defaultValue The defaultValue which is returned if no value can be found.
		 * @return A string value representing the real value or the default value.
		 *
		 * @see Tunables#getString(Class, String, String)
		 */
		@Nonnull
		public String getString(final String key, final String defaultValue) {
			final String v = use(key, defaultValue);
			if (null == v) {
				return defaultValue;
			} else {
				return v;
			}
		}

		public boolean getBoolean(final String key, final boolean defaultValue) {
			final String v = use(key, Boolean.toString(defaultValue));
			if (null == v) {
				return defaultValue;
			} else {
				// Any value other than "true", ignoring case, gives false, not the default. For
				// example, "yes" gives false.
				return Boolean.parseBoolean(v);
			}
		}

		public int getInteger(final String key, final int defaultValue) {
			final String v = use(key, Integer.toString(defaultValue));
			if (null ==  v) {
				return defaultValue;
			} else {
				try {
					// Malformed or out-of-range text gives the default. For example, "2147483648"
					// overflows int, so the default is used.
					return Integer.parseInt(v);
				} catch (final NumberFormatException e) {
					logParseException(key);
					return defaultValue;
				}
			}
		}

		public long getLong(final String key, final long defaultValue) {
			final String v = use(key, Long.toString(defaultValue));
			if (null ==  v) {
				return defaultValue;
			} else {
				try {
					return Long.parseLong(v);
				} catch (final NumberFormatException e) {
					logParseException(key);
					return defaultValue;
				}
			}
		}

		@Nonnull
		public <E extends Enum<E>> E getEnum(final String key, final E defaultValue) {
			// Both the log text and the parse use the constant's name, so the value must match the
			// name exactly and case counts.
			final String v = use(key, defaultValue.toString());
			if (null ==  v) {
				return defaultValue;
			} else {
				try {
					/* The declaring class is the enum type even for constants with their own body. */
					final Class<E> type = defaultValue.getDeclaringClass();
					// Throws IllegalArgumentException for an unknown name, which is caught below.
					return Enum.valueOf(type, v);
				} catch (final IllegalArgumentException e) {
					logParseException(key);
					return defaultValue;
				}
			}
		}

		private void logParseException(final String key) {
			LOG.debug("'{}{}' could not be parsed. Using the default value.", this.prefix, key);
		}
	}
}
