/*
 * Strategy that performs one call on an adapter, returning R or throwing F.
 */
package ch.ipi.esv.util.type.adapter;

public interface AdapterCallConfig<C extends Adapters.AdapterCall<?, ?, C>, R, F extends Exception>
{
    R call(Adapters.Adapter<C> adapter, Object... params) throws F;
}
