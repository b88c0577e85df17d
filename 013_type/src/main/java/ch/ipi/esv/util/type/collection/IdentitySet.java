/*
 * Set keyed by reference identity rather than equals, forwarding all operations to an
 * identity-map-backed delegate; of and copyOf fill a fresh instance.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.collect.ForwardingSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

public class IdentitySet<E> extends ForwardingSet<E> implements Serializable
{

	private static final long serialVersionUID = 1757949621L;

	/**
	 * Two distinct objects that are equal are both kept, e.g. adding new String("a") twice yields
	 * size 2.
	 */
	private final Set<E> delegate = Collections.newSetFromMap(Maps.<E, Boolean> newIdentityHashMap());


	private IdentitySet()
	{
		// instances are created via the factory methods only
	}


	@Nonnull
	@SafeVarargs
	public static <E> IdentitySet<E> of(final E... elements)
	{
		return copyOf(Arrays.asList(elements));
	}


	@Nonnull
	public static <E> IdentitySet<E> copyOf(Iterable<? extends E> elements)
	{
		IdentitySet<E> result = new IdentitySet<>();
		// Duplicate references collapse, so of(x, x) has size 1.
		Iterables.addAll(result, elements);
		return result;
	}


	@Override
	protected Set<E> delegate()
	{
		return this.delegate;
	}

}
