package ch.ipi.esv.util.remoting.context;

import javax.inject.Provider;
import javax.naming.InitialContext;

/**
 * Provider for InitialContexts
 * <p/>
 * This works both as Provider (in the sense of JSR-330) and as a strategy object for JNDI lookups.
 */
public interface InitialContextProvider extends Provider<InitialContext> {
}
