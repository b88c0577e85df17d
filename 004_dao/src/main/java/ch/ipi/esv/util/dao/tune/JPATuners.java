/*
 * Resolves and applies per-method JPA tuning declared with TuneJPA. getTuner reads a method's
 * tuning through a cache, and withTuner binds a tuner to the current thread while a Callable runs.
 * Data-access code calls the applyCurrentTuner overloads to apply whatever tuner is bound, and
 * gets its argument back untouched when none is bound or the class is disabled. The only tuner
 * with an effect switches flush mode to COMMIT on the entity manager, the query, or both.
 */
package ch.ipi.esv.util.dao.tune;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JPATuners {

	/**
	 * Key under which the active tuner is stored in ThreadBindings; withTuner sets it and
	 * getCurrentTuner reads it.
	 */
	@VisibleForTesting
	protected static final String TUNE_KEY = "*jpa-tuner*";

	private static final Logger LOG = LoggerFactory.getLogger(JPATuners.class);

	private static final boolean VERBOSE = Tunables.getVerbose(JPATuners.class, false);
	private static final boolean DISABLED = Tunables.getDisabled(JPATuners.class);

	/**
	 * Wraps the private buildTuner, found by name through this class's MethodHandles lookup, as a
	 * Function. This is why buildTuner carries an uncalled-method suppression.
	 */
	private static final Function<Tuple2<Method, TuneJPA>, JPATuner> BUILD_TUNER =
		Fun.extractor(MethodHandles.lookup(), Tuple2.class, JPATuner.class, "buildTuner")
		.buildUnchecked();

	/**
	 * Caches one tuner per Method. The loader extracts the TuneJPA annotation and hands the method
	 * and annotation to BUILD_TUNER.
	 */
	private static final LoadingCache<Method, JPATuner> TUNERS =
		IPICaches.computer(true, Fun.extractAndBuildViaAnnotation(
			false, TuneJPA.class, true, Functions.<Method>identity(), BUILD_TUNER)
		);


	private JPATuners() {
	}

	@CheckForNull
	private static JPATuner getCurrentTuner() {
		return (JPATuner)ThreadBindings.get(TUNE_KEY);
	}

	@Nonnull
	public static EntityManager applyCurrentTuner(EntityManager em) {
		final JPATuner tuner = getCurrentTuner();
		// DISABLED is checked together with the tuner, so a disabled class ignores any bound
		// tuner.
		return DISABLED || tuner == null ? em : tuner.tuneEntityManager(em);
	}

	@Nonnull
	public static <T extends Query> T applyCurrentTuner(T q) {
		final JPATuner tuner = getCurrentTuner();
		return DISABLED || tuner == null ? q : tuner.tuneQuery(q);
	}

	public static <V> V withTuner(JPATuner tuner, Callable<V> work) throws Exception {
		// Binds tuner under TUNE_KEY for work, so applyCurrentTuner calls made on this thread
		// inside work can see it.
		return ThreadBindings.withBindings(ImmutableMap.of(TUNE_KEY, tuner), work);
	}

	@CheckForNull
	public static JPATuner getTuner(Method m) {
		final JPATuner t = TUNERS.getUnchecked(m);
		// NullTuner is mapped back to null so callers such as the interceptor can skip binding
		// altogether.
		return t == null || t == NullTuner.INSTANCE ? null : t;
	}

	@SuppressFBWarnings(value = "UPM_UNCALLED_PRIVATE_METHOD", justification = "Dynamic invocation")
	private static JPATuner buildTuner(Tuple2<Method, TuneJPA> methodAndAnnotation) {
		final TuneJPA emt = methodAndAnnotation.getSecond();
		// A missing annotation gives NullTuner rather than null.
		return emt == null ? NullTuner.INSTANCE : create(emt);
	}

	@Nonnull
	public static JPATuner create(TuneJPA spec) {
		// For example, entityManagerFlush=COMMIT with queryFlush=AUTO yields TUNE_EM, while AUTO
		// for both yields NullTuner.
		return FlushModeCommitTuner.tryCreate(spec)
		               .or((JPATuner)NullTuner.INSTANCE);
	}

	/**
	 * No-op tuner meaning nothing to tune; getTuner never returns it.
	 */
	private enum NullTuner implements JPATuner {

		INSTANCE;

		@Override
		public EntityManager tuneEntityManager(EntityManager em) {
			return em;
		}

		@Override
		public <T extends Query> T tuneQuery(T q) {
			return q;
		}

	}

	/**
	 * Each constant names the targets that get COMMIT flush mode: the entity manager, queries, or
	 * both.
	 */
	private enum FlushModeCommitTuner implements JPATuner {

		TUNE_EM,
		TUNE_QUERY,
		TUNE_BOTH;

		@Nonnull
		public static Optional<JPATuner> tryCreate(TuneJPA spec) {
			final boolean em = FlushModeType.COMMIT.equals(spec.entityManagerFlush());
			final boolean q = FlushModeType.COMMIT.equals(spec.queryFlush());

			if(em && q) {
				return Optional.of((JPATuner)TUNE_BOTH);
			} else if(em) {
				return Optional.of((JPATuner)TUNE_EM);
			} else if(q) {
				return Optional.of((JPATuner)TUNE_QUERY);
			} else {
				return Optional.absent();
			}
		}

		@Override
		public EntityManager tuneEntityManager(EntityManager em) {
			if(TUNE_EM.equals(this) || TUNE_BOTH.equals(this)) {
				final FlushModeType before = em.getFlushMode();
				// The mode is set only when it differs, so the debug message is logged only for an
				// actual change.
				if(!FlushModeType.COMMIT.equals(before)) {
					em.setFlushMode(FlushModeType.COMMIT);
					if(VERBOSE && LOG.isDebugEnabled()) {
						LOG.debug("set flush mode to COMMIT on entity manager {}", em);
					}
				}
			}
			return em;
		}

		@Override
		public <T extends Query> T tuneQuery(T q) {
			if(TUNE_QUERY.equals(this) || TUNE_BOTH.equals(this)) {
				final FlushModeType before = q.getFlushMode();
				if(!FlushModeType.COMMIT.equals(before)) {
					q.setFlushMode(FlushModeType.COMMIT);
					if(VERBOSE && LOG.isDebugEnabled()) {
						LOG.debug("set flush mode to COMMIT on query {}", q);
					}
				}
			}
			return q;
		}

	}


}
