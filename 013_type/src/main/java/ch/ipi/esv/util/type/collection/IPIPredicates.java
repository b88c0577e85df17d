package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.annotation.computation.SideEffect;
import ch.ipi.esv.util.type.invoke.Handles;
import ch.ipi.esv.util.type.invoke.MethodSpecs;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Primitives;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.MethodUtils;

public class IPIPredicates
{

	/**
	 * When set, the plain Guava wrappers are used instead of method-handle proxies throughout this
	 * class.
	 */
	private static final boolean DISABLE_HANDLE_COMPOSE = Tunables.getBoolean(
			IPIPredicates.class, "disable_handle_compose", false);

	/**
	 * Predicate.apply is resolved once and later bound to each non-proxy predicate.
	 */
	private static final Method APPLY = MethodUtils.getAccessibleMethod(Predicate.class, "apply", Object.class);

	private static final Predicate<Collection<?>> IS_EMPTY = Fun.extractor(Collection.class,
			boolean.class, "isEmpty").buildUncheckedPredicate();

	private static final Predicate<? super CharSequence> NON_EMPTY_STRING = Fun.extractor(CharSequence.class,
			boolean.class, "isNotEmpty").on(StringUtils.class).buildUncheckedPredicate();


	private IPIPredicates()
	/*
	 * Static methods only
	 */
	{
	}


	@Nonnull
	public static MethodHandle handleFor(Predicate<?> p)
	{
		// Proxies created by predicateFor(MethodHandle) are unwrapped to their original handle,
		// which avoids stacking proxy over proxy when composing.
		if (MethodHandleProxies.isWrapperInstance(p)) {
			return MethodHandleProxies.wrapperInstanceTarget(p);
		} else {
			try {
				// The bound handle has type (Object)boolean, which matches apply's erased
				// signature.
				return MethodHandles.publicLookup().unreflect(APPLY).bindTo(p);
			} catch (IllegalAccessException e) {
				// The checked access failure is rethrown unchecked.
				throw Throwables.propagate(e);
			}
		}
	}


	@Nonnull
	public static <T> Predicate<T> predicateFor(final Function<T, Boolean> testingFunction)
	{
		if (DISABLE_HANDLE_COMPOSE) {
			return new Predicate<T>() {

				@Override
				public boolean apply(@Nullable T input)
				{
					Boolean bool = testingFunction.apply(input);
					// With assertions disabled, a null result fails with NullPointerException when
					// it is unboxed.
					assert bool != null;
					return bool;
				}

			};
		} else {
			return predicateFor(Fun.handleFor(testingFunction));
		}
	}


	/**
	 * Looks up a predicate by means of a method specification as detailed in {@link MethodSpecs#findMethod(String, Class)}.
	 * Since no argument types are given, the number of arguments of any potential target method must be
	 * <em>equal to the number of bind parameters</em>. In other words: All parameters of said method must be bind parameters.
	 * 
	 * @param methodSpec the method specification
	 * @param bindArguments the bind arguments to invoke the predicate on
	 */
	@Nonnull
	public static <T> Predicate<T> pred(String methodSpec, @Nullable Object... bindArguments)
	{
		return predicateFor(MethodSpecs.findMethod(methodSpec, null), bindArguments);
	}


	/**
	 * Converts a given method into a predicate by means of binding the given arguments. Both instance and static subjects
	 * are supported naturally.
	 * <p />
	 * The number of arguments of the method must be <em>equal to the number of bind parameters</em>. In other words: All parameters of the given method
	 * must be bind parameters.
	 */
	@Nonnull
	public static <T> Predicate<T> predicateFor(Method impl, @Nullable Object... bindArguments)
	{
		return predicateFor(Handles.handleForAccessorOrUtilityMethod(MethodHandles.publicLookup(), impl, bindArguments));
	}


	@Nonnull
	public static <T> Predicate<T> predicateFor(MethodHandle impl)
	{
		MethodType type = impl.type();
		// Primitives.wrap maps boolean to Boolean, so both return types pass. Anything else is
		// rejected with IllegalArgumentException.
		Validate.isTrue(Boolean.class.equals(Primitives.wrap(type.returnType())), "handle must return a boolean");
		// The proxy invokes impl for every apply call, and handleFor can recover impl from it.
		return MethodHandleProxies.asInterfaceInstance(Predicate.class, impl);
	}


	@Nonnull
	public static <A, B> Predicate<A> compose(Predicate<B> p, Function<A, ? extends B> f)
	{
		if (DISABLE_HANDLE_COMPOSE) {
			return Predicates.compose(p, f);
		} else {
			return IPIPredicates.predicateFor(Handles.compose(handleFor(p), Fun.handleFor(f)));
		}
	}


	/**
	 * Provides the negation of the given Predicate. The null behaviour is inherited.
	 */
	@Nonnull
	public static <T> Predicate<T> not(Predicate<T> p)
	{
		if (DISABLE_HANDLE_COMPOSE) {
			return Predicates.not(p);
		} else {
			return IPIPredicates.predicateFor(Handles.compose(Handles.negation(), handleFor(p)));
		}
	}


	/**
	 * Makes the given predicate {@code delegate} null safe by providing the default value {@code nullValue} for {@code
	 * null} inputs. For non {@code null} values, the delegate is consulted instead.
	 */
	@Nonnull
	public static <T> Predicate<T> nullsafe(Predicate<T> delegate, boolean nullValue)
	{
		Validate.notNull(delegate);
		// This fails fast on a null delegate before any handle is built.
		return IPIPredicates.predicateFor(Handles.nullsafe(handleFor(delegate),
				Boolean.valueOf(nullValue)));
	}


	/**
	 * Creates a predicate, which tests a {@linkplain Collection} on emptiness—see
	 * {@link Collection#isEmpty()}.
	 */
	@Nonnull
	public static <T> Predicate<? super Collection<T>> isEmpty()
	{
		return IS_EMPTY;
	}


	/**
	 * Provide a predicate which tests a character sequence for non-emptiness.
	 */
	@Nonnull
	public static Predicate<? super CharSequence> isNonEmptyString()
	{
		return NON_EMPTY_STRING;
	}


	@Nonnull
	public static Predicate<String> startsWith(final String prefix)
	{
		Validate.notNull(prefix);

		return new Predicate<String>() {

			@Override
			public boolean apply(String input)
			{
				// A null input tests false instead of throwing.
				return input != null && input.startsWith(prefix);
			}

		};
	}


	/**
	 * Produces a predicate that tests positive for the first {@code numDistinct} distinct elements—that is, the first {@code
	 * numDistinct} distinct elements not having been seen before.
	 * 
	 * @param numDistinct the number of first distinct values to test positively for
	 */
	@SideEffect("maintains internal state")
	public static <T> Predicate<T> firstSeen(@Nonnegative final int numDistinct)
	{
		// Zero is allowed and yields a predicate that never accepts anything.
		Validate.isTrue(numDistinct >= 0, "count is negative");

		final Set<T> seenBefore = Sets.newHashSetWithExpectedSize(numDistinct);

		return new Predicate<T>() {

			@Override
			public synchronized boolean apply(T item)
			{
				// Until numDistinct distinct items have been seen, every item is recorded and
				// accepted, repeats included. After that only those first items pass. With
				// numDistinct=2, the input a, b, a, c, b gives true, true, true, false, true.
				if (seenBefore.size() < numDistinct) {
					seenBefore.add(item);
					return seenBefore.size() <= numDistinct;
				} else {
					return seenBefore.contains(item);
				}
			}

		};
	}


	/**
	 * Creates a predicate, which responds positively to not seen before items—and indeed adds them to the internal
	 * store. Thus, only one positive test can be made per item;
	 * any subsequent testing yields a negative result.
	 */
	@SideEffect("maintains internal state")
	public static <T> Predicate<T> notSeen()
	{
		final Set<T> seenBefore = Sets.newHashSet();

		return new Predicate<T>() {

			@Override
			public synchronized boolean apply(final T item)
			{
				// The check and the add happen under one lock, so two threads can never both
				// accept the same item.
				boolean ok = !seenBefore.contains(item);
				if (ok) {
					seenBefore.add(item);
				}
				return ok;
			}

		};
	}


	@SideEffect("maintains internal state")
	public static <T extends Comparable<T>> Predicate<T> concurrentNotSeen()
	{
		final Set<T> seen = new ConcurrentSkipListSet<>();

		return new Predicate<T>() {

			@Override
			public boolean apply(T item)
			{
				// Set.add returns false for an item already present, which gives lock-free
				// at-most-once acceptance. A ConcurrentSkipListSet rejects null items with
				// NullPointerException.
				return seen.add(item);
			}

		};
	}


	/**
	 * Materializes all selected elements from the given source into a new immutable list instance.
	 * 
	 * @param unfiltered the source elements
	 * @param pred the selecting predicate
	 */
	@Eager
	@Nonnull
	public static <T> List<T> selectIntoListNoNullValues(Iterable<T> unfiltered,
			Predicate<? super T> pred)
	{
		// ImmutableList.copyOf throws NullPointerException if a selected element is null.
		return ImmutableList.copyOf(Iterables.<T>filter(unfiltered, pred));
	}


	@Eager
	@Nonnull
	public static <T> List<T> selectIntoList(Iterable<T> unfiltered, Predicate<? super T> pred)
	{
		// The result is a mutable ArrayList that keeps selected nulls and source order.
		return Lists.newArrayList(Iterables.<T>filter(unfiltered, pred));
	}


	/**
	 * Materializes all selected elements from the given source into a new immutable set instance.
	 * 
	 * @param unfiltered the source elements
	 * @param pred the selecting predicate
	 */
	@Eager
	@Nonnull
	public static <T> Set<T> selectIntoSetNoNullValues(Iterable<T> unfiltered,
			Predicate<? super T> pred)
	{
		// ImmutableSet.copyOf throws on selected nulls, drops duplicates and keeps
		// first-occurrence order.
		return ImmutableSet.copyOf(Iterables.<T>filter(unfiltered, pred));
	}


	@Eager
	@Nonnull
	public static <T> Set<T> selectIntoSet(Iterable<T> unfiltered, Predicate<? super T> pred)
	{
		// The result is a mutable HashSet with no defined iteration order, and it accepts null.
		return Sets.newHashSet(Iterables.<T>filter(unfiltered, pred));
	}

}
