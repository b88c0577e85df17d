package ch.ipi.esv.util.remoting.context;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.logging.LogMessage;

import java.net.URI;
import java.util.Hashtable;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.Validate;
import org.jboss.ejb.client.ContextSelector;
import org.jboss.ejb.client.EJBClientConfiguration;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.PropertiesBasedEJBClientConfiguration;
import org.jboss.ejb.client.remoting.ConfigBasedEJBClientContextSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ch.ipi.esv.util.remoting.context.InitialContextProvider} provides InitialContext
 */
public class EJBClientNamingProvider implements InitialContextProvider {
    /**
     * Used when the provider URL system property is unset; its port matches DEFAULT_NAMING_PORT.
     */
    public final static String DEFAULT_PROVIDER_URL = "remote://localhost:4447";
    /**
     * the name of the system property that causes the EJB client lib to skip class path scanning
     */
    private static final String SKIP_CONFIG_FILE_SCAN = "jboss.ejb.client.properties.skip.classloader.scan";
    private static final Logger LOG = LoggerFactory.getLogger(EJBClientNamingProvider.class);
    private static final int DEFAULT_NAMING_PORT = 4447;
    private static final String URL_PKG_PREFIXES = "org.jboss.ejb.client.naming";
    private final Properties config;
    /**
     * Set only after setSelector returns, so a failed setup is retried on the next get.
     */
    private boolean initialized = false;

    protected EJBClientNamingProvider(final String host, final int port) {
        Validate.notNull(host);
        Validate.isTrue(port > 0, "port must be positive");
        config = buildConfigProperties(host, port);
    }

    @Nonnull
    public static EJBClientNamingProvider fromProviderURLOrDefault() {
        final String providerURL = System.getProperty(Context.PROVIDER_URL);
        if (providerURL == null) {
            LogMessage.ID_2.warn(LOG, Context.PROVIDER_URL);
            return fromProviderURL(DEFAULT_PROVIDER_URL);
        }
        return fromProviderURL(providerURL);
    }

    @Nonnull
    public static EJBClientNamingProvider fromProviderURL(final String providerURL) {
        LOG.debug("configuring JNDI to use {}", providerURL);
        URI url = URI.create(providerURL);
        final String scheme = url.getScheme();
        final String host = url.getHost();
        final int port = url.getPort();
        Validate.isTrue("remote".equals(scheme), "provider URL must be remote:// scheme");
        return new EJBClientNamingProvider(host, port < 0 ? DEFAULT_NAMING_PORT : port);
    }

    private Hashtable<String, String> namingProps() {
        final Hashtable<String, String> jndiProperties = new Hashtable<>();
        jndiProperties.put(Context.URL_PKG_PREFIXES, URL_PKG_PREFIXES);
        return jndiProperties;
    }

    @Override
    public InitialContext get() {
        try {
            initEJBClientContext();
            // Only the package prefix is passed here; the connection itself comes from the
            // selector installed above, which is why initialization must run first.
            return new InitialContext(namingProps());
        } catch (NamingException e) {
            LogMessage.ID_3000.error(LOG, config, e);
            throw new GlobalException(e);
        }
    }

    private synchronized void initEJBClientContext() {
        if (initialized) {
            return;
        }

        // The skip-scan property is forced to true only while the selector is built, so the client
        // library uses these properties instead of scanning the class path. The finally block then
        // restores the caller's earlier value, or removes the property if none was set.
        final String previousSkipScanValue = System.getProperty(SKIP_CONFIG_FILE_SCAN);
        try {
            System.setProperty(SKIP_CONFIG_FILE_SCAN, "true");
            LOG.info("initialize JNDI naming: {}", config);

            // EJBClientContext.setSelector is static, so this replaces the selector for every EJB
            // client user in the JVM.
            EJBClientContext.setSelector(buildSelector());
            initialized = true;
            LOG.debug("JNDI init successful");
        } finally {
            if (previousSkipScanValue == null) {
                System.clearProperty(SKIP_CONFIG_FILE_SCAN);
            } else {
                System.setProperty(SKIP_CONFIG_FILE_SCAN, previousSkipScanValue);
            }
        }
    }

    private ContextSelector<EJBClientContext> buildSelector() {
        return new ConfigBasedEJBClientContextSelector(buildEJBClientConfig());
    }

    private EJBClientConfiguration buildEJBClientConfig() {
        return new PropertiesBasedEJBClientConfiguration(config);
    }

    @Nonnull
    private static Properties buildConfigProperties(String host, int port) {
        final Properties props = new Properties();
        // Defines a single connection named appserver; every remote.connection.appserver.* key
        // below must use that same name.
        props.setProperty("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED", "false");
        props.setProperty("remote.connections", "appserver");
        props.setProperty("remote.connection.appserver.host", host);
        props.setProperty("remote.connection.appserver.port", Integer.toString(port));
        props.setProperty("remote.connection.appserver.connect.options.org.xnio.Options.KEEP_ALIVE", "true");
        props.setProperty("remote.connection.appserver.connect.options.org.xnio.Options.SASL_POLICY_NOANONYMOUS",
                "false");
        return props;
    }
}
