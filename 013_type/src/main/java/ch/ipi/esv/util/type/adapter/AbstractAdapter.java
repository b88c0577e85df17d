/*
 * Base for typed adapters. The constructor builds one proxy Adapter over the delegate, and invoke
 * lets a subclass run a call by handing that adapter and the parameters to an AdapterCallConfig.
 */
package ch.ipi.esv.util.type.adapter;

import ch.ipi.esv.util.type.PrettyPrintObject;

public abstract class AbstractAdapter<T, I, O, C extends Adapters.AdapterCall<I, O, C>> extends PrettyPrintObject
{
    private final Adapters.Adapter<C> adapter;

    protected AbstractAdapter(T delegate, Class<C> callInterface, Adapters.CallTargetInspector<?, I, O, ?> inspector)
    {
        adapter = Adapters.createAdapter(delegate, callInterface, inspector);
    }

    protected <R, F extends Exception> R invoke(AdapterCallConfig<C, R, F> config, Object... params) throws F
    {
        return config.call(adapter, params);
    }
}
