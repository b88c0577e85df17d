/*
 * A lazily created process-wide singleton that looks up remote objects either by raw JNDI name
 * through its own InitialContext or, for session beans, through a RemoteSessionBeanLookup built on
 * the shared provider from ContextFactory. Because both paths use that same provider, the first
 * getInstance call triggers the EJB client setup. If that setup throws, the static field stays
 * null and the next call tries again.
 */
package ch.ipi.esv.util.remoting;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.logging.LogMessage;
import ch.ipi.esv.util.remoting.lookup.RemoteSessionBeanLookup;
import ch.ipi.esv.util.remoting.lookup.SessionBeanLookup;

import javax.annotation.Nullable;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLocator implements SessionBeanLookup {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceLocator.class);
    private static ServiceLocator serviceLocator = null;
    private final InitialContext initialContext;
    private final SessionBeanLookup beanLookup;

    private ServiceLocator() throws GlobalException {
        this.initialContext = ContextFactory.createInitialContext();
        this.beanLookup = new RemoteSessionBeanLookup(ContextFactory.getInitialContextProvider());
    }

    /**
     * Synchronized so that concurrent first callers cannot each build a locator and open their own
     * context.
     */
    public static synchronized ServiceLocator getInstance() throws GlobalException {
        if (serviceLocator == null) {
            serviceLocator = new ServiceLocator();
        }
        return serviceLocator;
    }

    // Looks up an object by its JNDI name
    public synchronized <T> T getRemote(final String jndiName) throws GlobalException {
        final T proxy;
        try {
            // The cast is unchecked: a wrong T shows up as a ClassCastException at the caller's
            // assignment, not here.
            proxy = (T) initialContext.lookup(jndiName);
        } catch (NamingException nex) {
            LogMessage.ID_3000.debug(LOG, jndiName, nex.toString());
            throw new GlobalException(nex);
        }
        return proxy;
    }

    @Override
    public <S> S stateless(final Class<S> businessInterface, @Nullable final String appName, final String moduleName,
                           final String beanName) {
        return beanLookup.stateless(businessInterface, appName, moduleName, beanName);
    }

    @Override
    public <S> S stateless(final Class<S> businessInterface) {
        return beanLookup.stateless(businessInterface);
    }

    @Override
    public <S> S stateful(final Class<S> businessInterface, @Nullable final String appName, final String moduleName,
                          final String beanName) {
        return beanLookup.stateful(businessInterface, appName, moduleName, beanName);
    }

    @Override
    public <S> S stateful(final Class<S> businessInterface) {
        return beanLookup.stateful(businessInterface);
    }
}
