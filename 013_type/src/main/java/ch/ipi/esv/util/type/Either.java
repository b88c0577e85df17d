package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.annotation.Constant;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.bridge.function.Consu;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.IPIMaps;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * A polymorphic type with exactly two sub-types, {@link Left} and
 * {@link Right}. This is a common structure in functional programming. In this
 * sense, the {@link Right} case is analogous to the "regular" case of a value,
 * whereas the {@link Left} case can be considered analogous to presence for
 * incomplete or partial information.<br>
 * The static functions provided by this class help working with contexts
 * modeling both cases for values like {@link Iterable}s or {@link Map}s and
 * can be parameterized to very specific use cases.
 * 
 */
public abstract class Either<L, R> extends ReflectiveEqualityObject
		implements
			Serializable,
			Iterable<Object> {

	/** Class ID */
	private static final long serialVersionUID = 592085914L;

	/**
	 * Casts arbitrary {@link Object}s to {@link Either} and returns
	 * <code>null</code> if it is not possible.
	 */
	@CheckForNull
	@SuppressFBWarnings("UPM_UNCALLED_PRIVATE_METHOD")
	private static Either<?, ?> eitherOrNull(Object obj) {
		// instanceof is false for null too, so null and non-Either input both yield null instead
		// of a ClassCastException during path access.
		return obj instanceof Either<?, ?> ? (Either<?, ?>) obj : null;
	}

	/**
	 * The private eitherOrNull is called only through this lookup, which is why a lookup created
	 * inside this class is passed in.
	 */
	private static final Function<Object, Either<Object, Object>> IS_EITHER_OR_NULL = Fun
			.extractor(MethodHandles.lookup(), Object.class, Either.class,
					"eitherOrNull").on(Either.class).buildUnchecked();
	/**
	 * LEFT and RIGHT are shared by accessor() for every path step and by left() and right().
	 */
	private static final Function<Either<Object, Object>, Optional<Object>> LEFT = Fun.nullsafe(Fun.extractor(
			Either.class, Optional.class, "getLeftValue").buildUnchecked());
	private static final Function<Either<Object, Object>, Optional<Object>> RIGHT = Fun.nullsafe(Fun.extractor(
			Either.class, Optional.class, "getRightValue").buildUnchecked());

	/**
	 * Keyed by left letter, right letter and path; a composed builder is reused until it has gone
	 * one minute without access.
	 */
	private static final LoadingCache<Tuple3<Character, Character, String>, Function<Object, Either<Object, Object>>> PATH_BUILDERS = IPICaches
			.<Tuple3<Character, Character, String>, Function<Object, Either<Object, Object>>> builder()
			.expireAfterAccess(1, TimeUnit.MINUTES)
			.build(CacheLoader
					.from(new Function<Tuple3<Character, Character, String>, Function<Object, Either<Object, Object>>>() {
						@Override
						public Function<Object, Either<Object, Object>> apply(
								final Tuple3<Character, Character, String> spec) {
							assert spec != null;
							final char l = spec.getFirst();
							final char r = spec.getSecond();
							final String path = spec.getThird();
							final int len = path.length();
							// An empty path from pathBuilder fails here, or with assertions off at
							// charAt(0); getUnchecked then throws it wrapped.
							assert len > 0;
							// Later characters nest inside earlier ones, matching path(): with
							// l='L', r='R', "LR" builds left(right(x)).
							final Function<Object, Either<Object, Object>> first = builder(
									l, r, path.charAt(0));
							return len > 1
									? composeSteps(first, l, r, path.substring(1))
									: first;
						}

						@Nonnull
						private Function<Object, Either<Object, Object>> composeSteps(
								final Function<Object, Either<Object, Object>> head,
								final char l,
								final char r,
								final String tail) {
							// Recurses once per character, so stack depth grows with path length.
							final Function<Object, Either<Object, Object>> next = Either
									.builder(l, r, tail.charAt(0));
							final Function<Object, Either<Object, Object>> builder = Fun.compose(
									head, next);
							return tail.length() > 1
									? composeSteps(builder, l, r, tail.substring(1))
									: builder;
						}
					}));

	/**
	 * Same key and expiry as PATH_BUILDERS, but each step reads one level instead of wrapping one.
	 */
	private static final LoadingCache<Tuple3<Character, Character, String>, Function<Either<Object, Object>, Optional<Object>>> PATH_ACCESSORS = IPICaches
			.<Tuple3<Character, Character, String>, Function<Either<Object, Object>, Optional<Object>>> builder()
			.expireAfterAccess(1, TimeUnit.MINUTES)
			.build(CacheLoader
					.from(new Function<Tuple3<Character, Character, String>, Function<Either<Object, Object>, Optional<Object>>>() {
						@Override
						public Function<Either<Object, Object>, Optional<Object>> apply(
								final Tuple3<Character, Character, String> spec) {
							assert spec != null;
							final char l = spec.getFirst();
							final char r = spec.getSecond();
							final String path = spec.getThird();
							final int len = path.length();
							assert len > 0;
							final char choice = path.charAt(0);
							if (len == 1) {
								return accessor(l, r, choice);
							}
							final Function<Either<Object, Object>, Optional<Either<Object, Object>>> first = accessor(
									l, r, choice);
							return composeSteps(first, l, r, path.substring(1));
						}

						@Nonnull
						private Function<Either<Object, Object>, Optional<Object>> composeSteps(
								final Function<Either<Object, Object>, Optional<Either<Object, Object>>> first,
								final char l,
								final char r,
								final String tail) {
							// fst hands the previous step's value on only if it is an Either, so a
							// non-Either value mid-path becomes null rather than a cast failure.
							final Function<Either<Object, Object>, Either<Object, Object>> fst = Fun.compose(
									IS_EITHER_OR_NULL, Fun.getOrNull(first));
							final char choice = tail.charAt(0);
							final int len = tail.length();
							if (len == 1) {
								// At the last character a dead end comes back as Optional.absent()
								// instead of null.
								final Optional<Object> noValue = Optional
										.absent();
								return Fun.nullReplace(noValue,
										Fun.compose(accessor(l, r, choice), fst));
							}
							final Optional<Either<Object, Object>> noEntity = Optional
									.absent();
							final Function<Either<Object, Object>, Optional<Either<Object, Object>>> next = accessor(
									l, r, choice);
							final Function<Either<Object, Object>, Optional<Either<Object, Object>>> accessor = Fun.nullReplace(
									noEntity, Fun.compose(next, fst));
							// Middle steps still return an Optional of the next Either, so the
							// recursion keeps the same step type until the last character.
							return composeSteps(accessor, l, r, tail.substring(1));
						}
					}));

	/**
	 * Reveals an exception-aware {@link Either} result by propagating a
	 * potential exception-containing {@link Left} case.
	 */
	private static final Function<Either<Throwable, Object>, Object> VALUE_OR_PROPAGATE = new Function<Either<Throwable, Object>, Object>() {
		@Override
		public Object apply(Either<Throwable, Object> failureOrValue) {
			assert failureOrValue != null;
			// Right is tested first; the value is returned as is.
			if (failureOrValue instanceof Right<?, ?>) {
				return ((Right<Throwable, Object>) failureOrValue).getValue();
			} else if (failureOrValue instanceof Left<?, ?>) {
				// Throwables.propagate rethrows RuntimeException and Error unchanged and wraps
				// checked throwables in a RuntimeException.
				throw Throwables.propagate(((Left<Throwable, Object>) failureOrValue)
						.getValue());
			} else {
				// Reached only by an Either subclass other than Left and Right.
				throw new AssertionError();
			}
		}
	};

	// MULTI-CASE
	protected abstract @Nonnull Object getValue();

	@Override
	public Iterator<Object> iterator() {
		// Yields exactly one element, the held value, for both cases.
		return Iterators.singletonIterator(getValue());
	}

	// CASE LEFT
	private static final class Left<L, R> extends Either<L, R> {

		/** Creator function */
		public static final Function<Object, Left<Object, Object>> CREATE = Fun.fn("ch.ipi.esv.util.type.Either::left(Object)");

		/** Class ID */
		@Constant
		@SuppressWarnings("hiding")
		private static final long serialVersionUID = 1L;

		private final L value;

		protected Left(final L value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return new StringBuilder("LEFT_").append(getValue()).toString();
		}

		@SuppressWarnings("unchecked")
		@Override
		public StringBuilder appendPath(final StringBuilder collector,
				final char l,
				final char r) {
			// The case letter goes in before recursing, so the outermost case is the first
			// character; recursion stops at the first non-Either value.
			collector.append(l);
			return this.value instanceof Either<?, ?>
					? ((Either<Object, Object>) this.value).appendPath(collector, l, r)
					: collector;
		}

		@Override
		protected L getValue() {
			return this.value;
		}

		@Override
		public boolean isLeft() {
			return true;
		}

		@Override
		public boolean isRight() {
			return false;
		}

		@Override
		public Optional<L> getLeftValue() {
			// Optional.of throws NullPointerException if this Left was built with null.
			return Optional.of(getValue());
		}

		@Override
		public Optional<R> getRightValue() {
			return Optional.absent();
		}

		@Override
		public <T> Either<T, R> transformLeft(
				final Function<? super L, ? extends T> transformer) {
			// A null transformer result is rejected only while assertions are enabled.
			final T val = transformer.apply(getValue());
			assert val != null;
			return left(val);
		}

		@Override
		public <T> Either<L, T> transformRight(
				final Function<? super R, ? extends T> transformer) {
			// Nothing to transform: this Left is cast to the new right type and the transformer is
			// never called.
			return Casting.cast(this);
		}
	}

	// CASE RIGHT
	private static final class Right<L, R> extends Either<L, R> {

		/** Creator function */
		public static final Function<Object, Left<Object, Object>> CREATE = Fun.fn("ch.ipi.esv.util.type.Either::right(Object)");

		/** Class ID */
		@Constant
		@SuppressWarnings("hiding")
		private static final long serialVersionUID = 1L;

		private final R value;

		protected Right(final R value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return new StringBuilder("RIGHT_").append(getValue()).toString();
		}

		@SuppressWarnings("unchecked")
		@Override
		public StringBuilder appendPath(final StringBuilder collector,
				final char l,
				final char r) {
			// Same order as in Left: this case's letter first, then any nested Either.
			collector.append(r);
			return this.value instanceof Either<?, ?>
					? ((Either<Object, Object>) this.value).appendPath(collector, l, r)
					: collector;
		}

		@Override
		protected R getValue() {
			return this.value;
		}

		@Override
		public boolean isLeft() {
			return false;
		}

		@Override
		public boolean isRight() {
			return true;
		}

		@Override
		public Optional<L> getLeftValue() {
			return Optional.absent();
		}

		@Override
		public Optional<R> getRightValue() {
			return Optional.of(getValue());
		}

		@Override
		public <T> Either<T, R> transformLeft(
				final Function<? super L, ? extends T> transformer) {
			// Nothing to transform: this Right is cast to the new left type and the transformer is
			// never called.
			return Casting.cast(this);
		}

		@Override
		public <T> Either<L, T> transformRight(
				final Function<? super R, ? extends T> transformer) {
			final T val = transformer.apply(getValue());
			assert val != null;
			return right(val);
		}
	}

	/**
	 * Appends a simple <em>path description</em> for this {@link Either}.<br>
	 * Returns just the "sluggish contraction" of the inner cases of either this
	 * {@link Left} or this {@link Right} together with nested
	 * {@link Either}-{@link Either}s.<br>
	 * For example the path {@code "LLRLR"} leads e.g. to a {@link Right} case.
	 * {@code 'L'}s and {@code 'R'}s can then be replaced by e.g. {@code 'a'}s
	 * and {@code 'b'}s to have different letters available for the whole path.
	 * <br>
	 * In order to differentiate very weird cases, the outmost character is the
	 * first character. So any character at position {@code n} leads to case 0 for
	 * {@code n == 0} or needs the {@link Either} at case {@code n-1} as base
	 * for access.
	 * 
	 * @param l
	 *            the character denoting a {@link Left} case
	 * @param r
	 *            the character denoting a {@link Right} case
	 * @return the concatenated alphabet lookup string for this nested Either
	 */
	@Nonnull
	public CharSequence path(final char l, final char r) {
		// The returned CharSequence is the StringBuilder itself.
		return appendPath(new StringBuilder(), l, r);
	}

	/**
	 * The actual recursive behavior of {@link #path(char, char)} as it
	 * delegates with a {@link StringBuilder} in recursive calls.
	 * 
	 * @param collector
	 *            the builder the path is appended to
	 * @param l
	 *            the character denoting a {@link Left} case
	 * @param r
	 *            the character denoting a {@link Right} case
	 * @return an instance of the {@link StringBuilder} with this path appended
	 */
	@Nonnull
	public abstract StringBuilder appendPath(StringBuilder collector,
			final char l,
			final char r);

	/**
	 * Creates a function accessing inner {@link Object}s of {@link Either}
	 * instances by following a symbolic encoding in their path descriptions up
	 * to a specified path length.
	 * 
	 * @param l
	 *            the character denoting a {@link Left} case
	 * @param r
	 *            the character denoting a {@link Right} case
	 * @param path
	 *            the path description to follow
	 * @return a function following the specified path
	 */
	@Nonnull
	public static <T> Function<Either<?, ?>, Optional<T>> pathAccessor(final char l,
			final char r,
			final CharSequence path) {
		final int len = path.length();
		// Single characters bypass the cache; an empty path goes to the cache and fails there.
		if (len == 1) {
			return Casting.cast(accessor(l, r, path.charAt(0)));
		} else {
			// toString() makes the key independent of later changes to a mutable CharSequence such
			// as a StringBuilder.
			return Casting.cast(PATH_ACCESSORS.getUnchecked(Tuples.triple(
					Character.valueOf(l),
					Character.valueOf(r),
					path.toString())));
		}
	}

	@Nonnull
	private static <L, R, T> Function<Either<L, R>, Optional<T>> accessor(
			final char l,
			final char r,
			final char which) {
		// r is tested before l, so if l == r every step reads the right value.
		if (which == r) {
			return Casting.cast(RIGHT);
		} else if (which == l) {
			return Casting.cast(LEFT);
		} else {
			// Falls back to the other letter case: with l='L', r='R', 'l' and 'r' match too.
			// Characters without case, such as digits, throw.
			final char alternateCase = Character.isUpperCase(which)
					? Character.toLowerCase(which)
					: Character.toUpperCase(which);
			if (alternateCase != which) {
				if (alternateCase == r) {
					return Casting.cast(RIGHT);
				} else if (alternateCase == l) {
					return Casting.cast(LEFT);
				}
			}
			throw new IllegalArgumentException(String.format(
					"no accessor for %s (left=%s,right=%s)",
					Character.valueOf(which),
					Character.valueOf(l),
					Character.valueOf(r)));
		}
	}

	/**
	 * Creates a function creating nested {@link Either} instances by following
	 * the path descriptions
	 * 
	 * @param l
	 *            the character denoting a {@link Left} case
	 * @param r
	 *            the character denoting a {@link Right} case
	 * @param path
	 *            the path description to follow
	 * @return a function following the specified path and thus creating right
	 *         nested {@link Either}s
	 */
	@Nonnull
	public static <L, R> Function<Object, Either<L, R>> pathBuilder(final char l,
			final char r,
			final CharSequence path) {
		final int len = path.length();
		if (len == 1) {
			// Single characters bypass the cache; an empty path goes to the cache and fails there.
			return builder(l, r, path.charAt(0));
		} else {
			return Casting.cast(PATH_BUILDERS.getUnchecked(Tuples.triple(
					Character.valueOf(l),
					Character.valueOf(r),
					path.toString())));
		}
	}

	@Nonnull
	private static <L, R> Function<Object, Either<L, R>> builder(final char l,
			final char r,
			final char which) {
		// r is tested before l, as in accessor(), so l == r always builds Right cases.
		if (which == r) {
			return Casting.cast(Right.CREATE);
		} else if (which == l) {
			return Casting.cast(Left.CREATE);
		} else {
			// Same case-insensitive fallback as accessor(): 'l' and 'r' also match when l='L' and
			// r='R'.
			final char alternateCase = Character.isUpperCase(which)
					? Character.toLowerCase(which)
					: Character.toUpperCase(which);
			if (alternateCase != which) {
				if (alternateCase == r) {
					return Casting.cast(Right.CREATE);
				} else if (alternateCase == l) {
					return Casting.cast(Left.CREATE);
				}
			}
			throw new IllegalArgumentException(String.format(
					"no builder for %s (left=%s,right=%s)",
					Character.valueOf(which),
					Character.valueOf(l),
					Character.valueOf(r)));
		}
	}

	// FIXME this is definitely universal and could be moved to a common place
	@Lazy
	@Nonnull
	private static <K, L, R, V> Map<K, Optional<V>> projectMapValues(final Map<K, Either<L, R>> m,
			final Function<? super Either<L, R>, Optional<V>> p) {
		// Maps.transformValues gives a live view: p runs on every lookup and later changes to m
		// show through.
		return IPIMaps.withDefaultValue(Maps.transformValues(m, p), Optional.<V> absent());
	}

	// LEFT CASE

	/**
	 * Creates a new {@link Left} case.
	 */
	@Nonnull
	public static <L, R> Either<L, R> left(final L value) {
		// The value is not null-checked; a Left of null fails later in getLeftValue().
		return new Left<L, R>(value);
	}

	public abstract boolean isLeft();

	@Nonnull
	public abstract Optional<L> getLeftValue();

	@Nonnull
	public abstract <T> Either<T, R> transformLeft(
			final Function<? super L, ? extends T> transformer);

	/**
	 * Reveals the potential {@link Left} value (analogous to {@link Right}).
	 */
	@SuppressWarnings("unchecked")
	@Nonnull
	public static <L, R> Function<Either<L, R>, Optional<L>> left() {
		return Casting.cast(LEFT);
	}

	@Lazy
	@Nonnull
	public static <L, R> FluentIterable<Optional<L>> lefts(
			final Iterable<Either<L, R>> alternatives) {
		// Lazy: each element is read only while the result is iterated.
		return FluentIterable.from(alternatives).transform(Either.<L, R> left());
	}

	@Lazy
	@Nonnull
	public static <K, L, R> Map<K, Optional<L>> lefts(final Map<K, Either<L, R>> m) {
		return projectMapValues(m, Either.<L, R> left());
	}

	// RIGHT CASE

	/**
	 * Creates a new {@link Right} case.
	 */
	@Nonnull
	public static <L, R> Either<L, R> right(final R value) {
		return new Right<L, R>(value);
	}

	public abstract boolean isRight();

	public abstract Optional<R> getRightValue();

	@Nonnull
	public abstract <T> Either<L, T> transformRight(
			final Function<? super R, ? extends T> transformer);

	/**
	 * Reveals the potential {@link Right} value (analogous to {@link Left}).
	 */
	@SuppressWarnings("unchecked")
	@Nonnull
	public static <L, R> Function<Either<L, R>, Optional<R>> right() {
		return Casting.cast(RIGHT);
	}

	@Lazy
	@Nonnull
	public static <L, R> FluentIterable<Optional<R>> rights(
			final Iterable<Either<L, R>> alternatives) {
		return FluentIterable.from(alternatives).transform(
				Either.<L, R> right());
	}

	@Lazy
	@Nonnull
	public static <K, L, R> Map<K, Optional<R>> rights(final Map<K, Either<L, R>> m) {
		return projectMapValues(m, Either.<L, R> right());
	}

	// GENERAL CASE

	/**
	 * Handles the given {@link Either} case by applying the {@code rightCase}
	 * function if it is a {@link Right} value and the {@code leftCase}
	 * function if it is a {@link Left} value.
	 */
	public static <L, R, T> T either(final Function<? super L, ? extends T> leftCase,
			final Function<? super R, ? extends T> rightCase,
			final Either<L, R> alternative) {
		// Builds a new dispatching function on every call.
		return Either.<L, R, T> either(leftCase, rightCase).apply(alternative);
	}

	/**
	 * Creates a function lifting the behavior of {@link #either(Function, Function, Either)}.
	 * 
	 * @param leftCase
	 *            the function applied to a {@link Left} value
	 * @param rightCase
	 *            the function applied to a {@link Right} value
	 * @return a function handling cases and returning the result
	 * @see #either(Function, Function, Either)
	 */
	@Nonnull
	public static <L, R, T> Function<Either<L, R>, T> either(final Function<? super L, ? extends T> leftCase,
			final Function<? super R, ? extends T> rightCase) {
		return new Function<Either<L,R>, T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T apply(final Either<L, R> either) {
				// Dispatch is by runtime class; exactly one of the two functions runs.
				if (either instanceof Right<?, ?>) {
					return rightCase.apply(((Right<L, R>) either).getValue());
				} else if (either instanceof Left<?, ?>) {
					return leftCase.apply(((Left<L, R>) either).getValue());
				} else {
					throw new AssertionError();
				}
			}
		};
	}
	
	/**
	 * Handles the given {@link Either} case by passing it to the
	 * {@code rightCase} consumer if it is a {@link Right} value and to the
	 * {@code leftCase} consumer if it is a {@link Left} value.
	 */
	public static <L, R> void either(final Consu<? super L> leftCase,
			final Consu<? super R> rightCase,
			final Either<L, R> alternative) {
		// Builds a new dispatching consumer on every call.
		Either.<L, R> either(leftCase, rightCase).accept(alternative);
	}

	/**
	 * Creates a consumer lifting the behavior of {@link #either(Consu, Consu, Either)}.
	 * 
	 * @param leftCase
	 *            the consumer receiving a {@link Left} value
	 * @param rightCase
	 *            the consumer receiving a {@link Right} value
	 * @return a consumer handling the cases
	 * @see #either(Consu, Consu, Either)
	 */
	@Nonnull
	public static <L, R> Consu<Either<L, R>> either(final Consu<? super L> leftCase,
			final Consu<? super R> rightCase) {
		return new Consu<Either<L,R>>() {

			@SuppressWarnings("unchecked")
			@Override
			public void accept(final Either<L, R> either) {
				// Exactly one consumer receives the value; the other is never called.
				if (either instanceof Right<?, ?>) {
					rightCase.accept(((Right<L, R>) either).getValue());
				} else if (either instanceof Left<?, ?>) {
					leftCase.accept(((Left<L, R>) either).getValue());
				} else {
					throw new AssertionError();
				}
			}
		};
	}
	
	/**
	 * Retrieves the value from an exception-aware {@link Either} result by
	 * propagating an exception if it is present and otherwise by taking the
	 * correctly typed result out of the enclosing container.
	 * 
	 * @return a function retrieving the exception-checked value
	 */
	@SuppressWarnings("unchecked")
	@Nonnull
	public static <X extends Throwable, V> Function<Either<X, V>, V> value() {
		// One shared function serves every X and V through an unchecked cast.
		return Casting.cast(VALUE_OR_PROPAGATE);
	}

	/**
	 * Creates and directly lifts a function to the enclosing exception-aware
	 * {@link Either} version.
	 * 
	 * @param fn
	 *            the exception-aware function
	 * @return a function directly returning the value of an exception-aware
	 *         function result
	 * @see #value()
	 */
	@Nonnull
	public static <F, T, X extends Throwable> Function<F, T> value(final Function<F, Either<X, T>> fn) {
		// fn runs first; its Either result is then unwrapped or its Left throwable rethrown.
		return Functions.compose(value(), fn);
	}
	
	/**
	 * Creates a function directly wrapping a value into a {@link Right} case but
	 * executes && handles an inner function {@code F -> T} using a try-catch
	 * block. Thereby throwables declared in the {@code catches} argument are caught
	 * and returned as {@link Left} case of an {@link Either}.<br>
	 * {@link UndeclaredThrowableException} are treated {@link UndeclaredThrowableException#getCause()
	 * like usual Throwables}.
	 * 
	 * @param fn
	 *            some function to execute
	 * @param catches
	 *            Throwables returned as {@link Left} case
	 * @return a function executing the given function using a try-catch block
	 */
	@Nonnull
	@SafeVarargs
	public static <F, T, X extends Throwable> Function<F, Either<X, T>> tryCatch(
			final Function<? super F, ? extends T> fn,
			final Class<? extends X>... catches) {
		return new Function<F, Either<X, T>>() {
			@Override
			public Either<X, T> apply(final F x) {
				// UndeclaredThrowableException is caught before Throwable, so its cause, not the
				// wrapper, is matched against catches.
				try {
					assert fn != null;
					final T val = fn.apply(x);
					return right(val);
				} catch (final UndeclaredThrowableException ex) {
					return handleException(ex.getCause());
				} catch (final Throwable ex) {
					return handleException(ex);
				}
			}

			private Either<X, T> handleException(final Throwable ex) {
				final Class<? extends Throwable> t = ex.getClass();
				// The first assignable class wins, so subclasses match too: Exception.class covers
				// all exceptions but no Error. With no catches, everything is rethrown.
				for (final Class<? extends X> c : catches) {
					if (c.isAssignableFrom(t)) {
						return left(Casting.cast(ex));
					}
				}
				// Unmatched throwables leave like VALUE_OR_PROPAGATE: unchecked ones unchanged,
				// checked ones wrapped in a RuntimeException.
				throw Throwables.propagate(ex);
			}
		};
	}
	
	/**
	 * Shortcut for {@code tryCatch(fn, Exception.class)}.
	 */
	@Nonnull
	public static <F, T> Function<F, Either<Exception, T>> tryCatchException(
			final Function<? super F, ? extends T> fn) {
		return tryCatch(fn, Exception.class);
	}
}
