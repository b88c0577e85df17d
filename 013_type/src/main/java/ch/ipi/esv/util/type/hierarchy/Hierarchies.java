/*
 * Computes an object's ancestors by following ParentProvider links, stopping at the first object
 * that is not a ParentProvider.
 */
package ch.ipi.esv.util.type.hierarchy;

import ch.ipi.esv.util.type.Casting;

import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class Hierarchies
{
	private Hierarchies()
	{
		//empty
	}


	@SuppressWarnings( "unchecked" )
	@Nonnull
	public static final <T> Iterator<T> ancestorsUnchecked( final Object object )
	{
		if ( object instanceof ParentProvider )
		{
			final T parent = ( ( ParentProvider<T> ) Casting.cast( object ) ).getParent();
			// The recursion runs before this method returns, so the whole chain is walked now
			// rather than during iteration; the nearest parent comes first.
			final Iterator<T> ancestors = ancestorsUnchecked( parent );
			return Iterators.concat( Iterators.singletonIterator( parent ), ancestors );
		}
		return Collections.emptyIterator();
	}
}
