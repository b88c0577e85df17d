/*
 * Creates a new InitialContext on each get using only the EJB client URL package prefix. It sets
 * up no connection properties or selector of its own, so lookups depend on EJB client
 * configuration already present in the JVM. Naming failures are logged and rethrown as
 * GlobalException.
 */
package ch.ipi.esv.util.remoting.context;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.logging.LogMessage;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerToServerEJBClientNamingProvider implements InitialContextProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ServerToServerEJBClientNamingProvider.class);
    private static final String URL_PKG_PREFIXES = "org.jboss.ejb.client.naming";

    public ServerToServerEJBClientNamingProvider() {
    }

    private Hashtable<String, String> namingProps() {
        final Hashtable<String, String> jndiProperties = new Hashtable<>();
        jndiProperties.put(Context.URL_PKG_PREFIXES, URL_PKG_PREFIXES);
        return jndiProperties;
    }

    @Override
    public InitialContext get() {
        try {
            return new InitialContext(namingProps());
        } catch (NamingException e) {
            LogMessage.ID_3000.error(LOG, "context creation", e);
            throw new GlobalException(e);
        }
    }
}
