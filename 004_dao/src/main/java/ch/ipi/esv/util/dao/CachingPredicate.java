package ch.ipi.esv.util.dao;

import ch.ipi.esv.util.global.tuneables.Tunables;

import com.google.common.base.Predicate;

import javax.annotation.Nonnull;
import javax.persistence.Cache;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate telling whether the entity with a given ID is in the JPA2 second level cache.
 * <p/>
 * A <code>null</code> ID is never cached. Each check is logged on trace level only when the class is tuned to be verbose.
 */
public class CachingPredicate<E, P> implements Predicate<P> {

	private static final Logger LOG = LoggerFactory.getLogger(CachingPredicate.class);
	/**
	 * This flag is read once when the class loads, so changing the tunable later has no effect.
	 */
	private static final boolean VERBOSE = Tunables.getVerbose(CachingPredicate.class, false);

	private final Cache cache;
	private final Class<? extends E> entityType;

	private CachingPredicate(final Cache cache, final Class<? extends E> entityType) {
		Validate.notNull(cache);
		Validate.notNull(entityType);
		this.cache = cache;
		this.entityType = entityType;
	}

	@Nonnull
	public static <E, P> CachingPredicate<E, P> create(final Cache cache, final Class<? extends E> entityType) {
		return new CachingPredicate<>(cache, entityType);
	}

	@Override
	public boolean apply(final P id) {
		// A null ID never reaches the cache and always counts as not cached.
		if (id == null) return false;
		final boolean cached = cache.contains(entityType, id);
		// Trace output appears only when the tunable and the logger's trace level are both on.
		if (VERBOSE && LOG.isTraceEnabled()) LOG.trace("isCached({}[{}])={}", entityType.getSimpleName(), id, cached);
		return cached;
	}

}
