/*
 * Hands out one shared InitialContextProvider, built lazily from the provider URL system property
 * or its default, and creates contexts from it with debug logging around the call.
 */
package ch.ipi.esv.util.remoting;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.remoting.context.EJBClientNamingProvider;
import ch.ipi.esv.util.remoting.context.InitialContextProvider;

import javax.annotation.Nonnull;
import javax.naming.InitialContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContextFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ContextFactory.class);

    // uninstantiable
    private ContextFactory() {
    }

    @Nonnull
    public static InitialContextProvider getInitialContextProvider() {
        return InitialContextProviderHolder.PROVIDER;
    }

    @Nonnull
    public static InitialContext createInitialContext() throws GlobalException {
        LOG.debug("Start creating initial context");
        InitialContext ic = getInitialContextProvider().get();
        LOG.debug("Initial context successfully created.");
        return ic;
    }

    private static class InitialContextProviderHolder {
        /**
         * The holder class is initialized only when getInitialContextProvider first reads this
         * field, so the JVM builds the provider once without explicit locking.
         */
        private static final InitialContextProvider PROVIDER = EJBClientNamingProvider.fromProviderURLOrDefault();
    }
}
