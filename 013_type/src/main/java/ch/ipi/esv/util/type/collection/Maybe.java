/*
 * Wraps Guava Optional in helpers for chaining functions that may yield no value: maybe turns a
 * value into an Optional, bind chains a function after it, and safeOrdering sorts by an extracted
 * key with absent or null keys last.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Ordering;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodHandles;
import java.util.Comparator;

import javax.annotation.Nullable;

public class Maybe {

	private static final Function MAYBE = Fun
			.extractor(Object.class, Optional.class, "fromNullable")
			.on(Optional.class)
			.build();

	private Maybe() {
	}

	public static <M> Optional<M> just(final M value) {
		return Optional.of(value);
	}

	public static <M> Optional<M> nothing() {
		return Optional.absent();
	}

	/**
	 * Unchecked: returns the shared raw function built on Optional.fromNullable.
	 */
	public static <M> Function<M, Optional<M>> maybe() {
		return MAYBE;
	}

	public static <M, F, T> Function<M, Optional<T>> bind(final Function<M, Optional<F>> maybe,
			final Function<? super F, T> next) {

		return Fun.compose(
				lift(next),
				maybe);
	}

	public static <F, T> Function<Optional<F>, Optional<T>> lift(final Function<? super F, T> f) {
		// The built function refers to maybeApply below by name, which is why maybeApply has no
		// direct callers.
		return Fun.extractor(MethodHandles.lookup(), Optional.class, Optional.class, "maybeApply", f).buildUnchecked();
	}

	public static <T, C extends Comparable<C>> Ordering<T> safeOrdering(final Function<T, C> extractor) {

		return safeOrdering(Ordering.natural(), extractor);
	}

	public static <T, C> Ordering<T> safeOrdering(final Comparator<C> comp, final Function<T, C> extractor) {

		// Null elements become absent through maybe, null keys through the lifted extractor; both
		// reach the comparator as null, which nullsLast puts last, so keys 3, null, 1 sort as 1,
		// 3, null.
		return liftComparator(Ordering.from(comp).nullsLast()).onResultOf(bind(maybe(), extractor));
	}

	public static <T> Ordering<Optional<T>> liftComparator(final Comparator<T> comp) {

		return new Ordering<Optional<T>>() {

			@Override
			public int compare(@Nullable final Optional<T> left, @Nullable final Optional<T> right) {

				return comp.compare(left == null ? null : left.orNull(), right == null ? null : right.orNull());
			}
		};
	}

	@SuppressFBWarnings("UPM_UNCALLED_PRIVATE_METHOD")
	private static final <F, T> Optional<T> maybeApply(final Optional<F> maybe, final Function<? super F, T> f) {

		// Also absent when f returns null, since its result is wrapped with fromNullable.
		return maybe.isPresent() ? Optional.fromNullable(f.apply(maybe.get())) : Optional.<T> absent();
	}
}
