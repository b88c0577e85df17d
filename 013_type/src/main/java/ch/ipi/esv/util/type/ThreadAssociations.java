package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.annotation.computation.SideEffect;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPIPredicates;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ForwardingSet;
import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Utility for associating an arbitrary set of objects with a thread. On a high level, you can put an object into the
 * set and afterwards it will be contained only for the current thread, but in no others. Classically this is
 * implemented in terms of a {@link java.util.WeakHashMap} with the thread as key and a kind of ref-count as value, so
 * the whole data structure would be something like
 * <code>WeakHashMap&lt;Thread, WeakHashMap&lt;Object, Integer&gt;&gt;</code>.
 *
 * This class takes another approach. Instead of associating threads with objects, objects are associated with threads.
 * Therefore a thread local data structure is used, which holds the objects associated with the current thread. In
 * essence we have a data structure in a data structure, or something like
 * <code>ThreadLocal&lt;WeakHashMap&lt;?, Object&gt;&gt;</code>.
 *
 * This classes provides the means to interact with the set as defined on the {@link Set} interface. Thus implements its
 * <tt>delegate</tt> method from {@link ForwardingSet}.
 */
public class ThreadAssociations extends ForwardingSet<Object>
{
	/**
	 * Read-only Set view. Every call reads the set of whichever thread makes it.
	 */
	public static final Set<Object> THREAD_ASSOCS = new ThreadAssociations();

	private static final ThreadLocal<Set<Object>> ASSOCS = new ThreadLocal<Set<Object>>()
	{
		@Override
		protected Set<Object> initialValue()
		{
			// weak keys, so associated objects do not outlive their other references
			final Map<Object, Boolean> m = new MapMaker().concurrencyLevel(1).weakKeys().makeMap();
			return Collections.newSetFromMap(m);
		}
	};

	private static final Function<Object, Object> ASSOCIATE = Fun.fn("ch.ipi.esv.util.type.ThreadAssociations::associate(Object)");
	private static final Function<Object, Object> REQUIRE_ASSOCIATED = Fun.fn("ch.ipi.esv.util.type.ThreadAssociations::requireAssociated(Object)");
	private static final Predicate<Object> IS_ASSOCIATED = IPIPredicates.pred("ch.ipi.esv.util.type.ThreadAssociations::isAssociated(Object)");

	private ThreadAssociations()
	{
		// util
	}

	/**
	 * Associate the object calling this function to the current thread.
	 *
	 * Note that this <tt>Function</tt> will associate the current object with the same set (held in a <tt>ThreadLocal</tt>
	 * instance) of the current thread. This function will not associate the current object with another threads set.
	 *
	 * @param <T>
	 *          the type with which to associate
	 * @return a <tt>Function</tt> which will associate the current object with the current threads set
	 */
	@SideEffect("associates the given object")
	public static <T> Function<T, T> associate()
	{
		// One shared function instance serves every T, since the cast only changes the static
		// type.
		return Casting.cast(ASSOCIATE);
	}

	/**
	 * Associate the given object to the current thread.
	 *
	 * @param o
	 *          the object to associate
	 * @return the object which was associated
	 * @see #associate()
	 */
	public static <T> T associate(final T o)
	{
		// Adding twice has no further effect. There is no count, so a single removal would undo
		// both.
		ASSOCS.get().add(o);
		return o;
	}

	/**
	 * Function which returns <tt>true</tt> if the current object sees itself in the current thread. This does not include
	 * other threads.
	 *
	 * @param <T>
	 *          the type to predicate
	 * @return a <tt>Predicate</tt> which determines whether the current object is contained inside the current threads set
	 * @see #isAssociated(Object)
	 */
	public static <T> Predicate<T> isAssociated()
	{
		return Casting.cast(IS_ASSOCIATED);
	}

	/**
	 * Determines whether the given object is associated with the current thread. If the same object was associated with
	 * another thread, that thread association is not taken into account.
	 *
	 * @param o
	 *          the association object to lookup for the current thread
	 * @return true if the given object is associated to the current thread
	 */
	public static boolean isAssociated(final Object o)
	{
		return ASSOCS.get().contains(o);
	}

	/**
	 * Function which requires the current object to exist in the current threads set. If the current object exists within
	 * another threads set, that will not be considered.
	 *
	 * @param <T>
	 *          the type to predicate
	 * @return a <tt>Function</tt> which throws if the current object does not exist in the current threads set
	 * @see #requireAssociated(Object)
	 */
	public static <T> Function<T, T> requireAssociated()
	{
		return Casting.cast(REQUIRE_ASSOCIATED);
	}

	/**
	 * @param o
	 *          the association object to lookup for the current thread
	 * @return the given object for convenience
	 * @throws RuntimeException
	 *           if the object is not associated to the current thread
	 */
	public static <T> T requireAssociated(final T o)
	{
		// Identity-based lookup, as with associate.
		if (!isAssociated(o))
		{
			throw new RuntimeException("object is not associated to current thread");
		}
		return o;
	}

	@Override
	protected Set<Object> delegate()
	{
		final Set<Object> backing = ASSOCS.get();
		// Read-only view. add and remove through THREAD_ASSOCS throw
		// UnsupportedOperationException, so use associate to add.
		return backing == null ? Collections.<Object> emptySet() : Collections.<Object> unmodifiableSet(backing);
	}

	@Override
	public String toString()
	{
		// Prefixes the name of the calling thread, because the contents differ per thread.
		return String.format("%s{%s}", Thread.currentThread().getName(), super.toString());
	}
}
