package ch.ipi.esv.util.remoting.lookup;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.logging.LogMessage;
import ch.ipi.esv.util.remoting.context.InitialContextProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up remote session beans by their EJB remoting names via JNDI.
 */
public class RemoteSessionBeanLookup implements SessionBeanLookup {
  private static final String GLOBAL_JNDI_PREFIX = "java:global/";
  private static final int GLOBAL_JNDI_PREFIX_LEN = GLOBAL_JNDI_PREFIX.length();
  private static final Logger LOG = LoggerFactory.getLogger(RemoteSessionBeanLookup.class);

  /** Separator standing in for the empty distinct name */
  private static final char NO_DISTINCT_NAME = '/';

  /**
   * The provider is asked for a new context on every lookup, so no context is held between calls.
   */
  private final Provider<? extends Context> ctxProvider;

  @Inject
  public RemoteSessionBeanLookup(InitialContextProvider ctxProvider) {
    super();

    this.ctxProvider = ctxProvider;
  }

  /**
   * @param businessInterface the class implementor will redefine to access
   * @param appName can be {@code null}, if the remote bean is an EJB or war without an application ( {@code ear})
   * @param moduleName the name of the EJB jar or war file without its extension
   * @param beanName the name of the bean
   * @return reference to the requested remote interface proxy
   */
  @Override
  public <S> S stateless(Class<S> businessInterface, @Nullable final String appName, final String moduleName, final String beanName) {
    final String jndiName = jndiName(businessInterface, appName, moduleName, beanName, false);
    return lookup(businessInterface, jndiName);
  }

  @Override
  public <S> S stateless(Class<S> businessInterface) {
    String name = getRemoteNameFromGlobalNameConstant(businessInterface, false);
    return lookup(businessInterface, name);
  }

  /**
   * @param businessInterface the class implementor will redefine to access
   * @param appName can be {@code null}, if the remote bean is an EJB or war without an application ( {@code ear})
   * @param moduleName the name of the EJB jar or war file without its extension
   * @param beanName the name of the bean
   * @return reference to the requested remote interface proxy
   */
  @Override
  public <S> S stateful(Class<S> businessInterface, @Nullable final String appName, final String moduleName, final String beanName) {
    final String jndiName = jndiName(businessInterface, appName, moduleName, beanName, true);
    return lookup(businessInterface, jndiName);
  }

  @Override
  public <S> S stateful(Class<S> businessInterface) {
    String name = getRemoteNameFromGlobalNameConstant(businessInterface, true);
    return lookup(businessInterface, name);
  }

  private <S> S lookup(Class<S> businessInterface, final String jndiName) {
    try {
      final Context ctx = ctxProvider.get();
      final Object ejbObj = ctx.lookup(jndiName);
      // Throws ClassCastException if the bound object does not implement the interface. Only
      // NamingException is turned into GlobalException.
      return businessInterface.cast(ejbObj);
    } catch (NamingException ex) {
      LogMessage.ID_3000.debug(LOG, jndiName, ex);
      throw new GlobalException(ex);
    }
  }

  /**
   * @param businessInterface the class implementor will redefine to access
   * @param appName can be {@code null}, if the remote bean is an EJB or war without an application ( {@code ear})
   * @param moduleName the name of the EJB jar or war file without its extension
   * @param beanName the name of the bean
   * @param stateful {@code true} for stateful session bean
   * @return EJB remoting name for the JNDI lookup
   */
  public static <S> String jndiName(final Class<S> businessInterface, @Nullable final String appName, final String moduleName, final String beanName, final boolean stateful) {
    // Example: app "a", module "m", bean "B", interface p.I, stateful gives
    // "ejb:a/m//B!p.I?stateful". A null app gives "ejb:/m//B!p.I".
    final StringBuilder name = new StringBuilder("ejb:");
    if (appName != null) {
      name.append(appName);
    }
    name.append('/');
    name.append(moduleName);
    name.append('/');
    // Together with the preceding slash this leaves the distinct-name segment empty while keeping
    // the segment count.
    name.append(NO_DISTINCT_NAME); // no distinct name, but struct is still valid
    name.append(beanName);
    appendTarget(name, businessInterface, stateful);
    return name.toString();
  }

  /**
   * @param businessInterface the class implementor will redefine to access; its {@code GLOBAL_NAME} constant holds
   *          the absolute name in <em>java:global/</em> namespace
   * @param stateful {@code true} for stateful session bean
   * @return EJB remoting URI for positional JNDI lookup with the lookup result type
   */
  @Nonnull
  public static <S> String getRemoteNameFromGlobalNameConstant(Class<S> businessInterface, boolean stateful) {
    try {
      // Reads a static GLOBAL_NAME declared on the given type itself, not an inherited one. A
      // missing or non-static field fails with IllegalArgumentException rather than
      // GlobalException.
      final String globalName = FieldUtils.readDeclaredStaticField(businessInterface, "GLOBAL_NAME", true).toString();
      return getRemoteNameFromGlobalName(businessInterface, globalName, stateful);
    } catch (IllegalAccessException ex) {
      throw new GlobalException(ex);
    }
  }

  public static <S> String getRemoteNameFromGlobalName(Class<S> businessInterface, String globalName, boolean stateful) {
    // A name without the prefix fails with IllegalArgumentException.
    Validate.isTrue(globalName.startsWith(GLOBAL_JNDI_PREFIX), "name must start with '" + GLOBAL_JNDI_PREFIX);
    final int excIdx = globalName.indexOf('!');
    // Example: "java:global/app/mod/Bean!p.I" yields "app/mod/Bean". Any view after '!' is
    // dropped, and the given interface name is appended instead.
    final CharSequence beanName = excIdx < 0 ? globalName.substring(GLOBAL_JNDI_PREFIX_LEN) : globalName.subSequence(GLOBAL_JNDI_PREFIX_LEN, excIdx);

    final StringBuilder name = new StringBuilder("ejb:");
    name.append(beanName);
    appendTarget(name, businessInterface, stateful);
    return name.toString();
  }

  /**
   * Append target part for remote name
   * @param name EJB remoting URI for positional JNDI lookup with the lookup result type
   * @param businessInterface the class implementor will redefine to access
   * @param stateful {@code true} for stateful session bean
   */
  private static <S> void appendTarget(final StringBuilder name, final Class<S> businessInterface, final boolean stateful) {
    // '!' separates the bean path from the interface name. "?stateful" is appended only for
    // stateful beans.
    name.append('!');
    name.append(businessInterface.getName());
    if (stateful) {
      name.append("?stateful");
    }
  }

}
