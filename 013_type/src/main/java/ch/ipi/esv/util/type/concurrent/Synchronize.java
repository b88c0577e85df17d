/*
 * Wraps an object behind a proxy for one interface and runs calls through the proxy while holding
 * a lock object, so calls from different threads take turns. wrap gives each wrapper a new lock of
 * its own. Calls through one proxy exclude one another, but calls made directly on the wrapped
 * instance take no lock.
 */
package ch.ipi.esv.util.type.concurrent;

import ch.ipi.esv.util.type.builder.Wrappers;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * Delegating wrapper synchronizing each call on a shared lock object.
 * */
public class Synchronize extends Wrappers.ProxyWrapper {

    private final Object sync;

    protected Synchronize(Object delegate, Object sync) {
        super(delegate);
        this.sync = sync;
    }

    @Nonnull
    public static <S> S wrap(Class<S> iface, S instance) {
        return wrap(iface, instance, new Object());
    }

    private static <S> S wrap(Class<S> iface, S instance, Object sync) {
        synchronized(sync) {
            return Wrappers.proxy(iface, instance, new Synchronize(instance, sync));
        }
    }

    @Override
    protected Object handleInvocationExceptUnwrap(Object proxy, Method method, Object[] args) throws Throwable {
        synchronized(sync) {
            // The lock is held for the whole delegated call, so a blocking method holds up every
            // other caller of the same proxy.
            return delegate(method, args);
        }
    }
}
