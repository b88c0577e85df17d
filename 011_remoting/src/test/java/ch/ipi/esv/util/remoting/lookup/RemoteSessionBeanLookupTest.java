/*
 * Checks how RemoteSessionBeanLookup builds "ejb:" names from parts or from a java:global name. It
 * also checks that ServiceLocator returns EJB client proxies whose locators hold the expected app,
 * module and bean names. No server runs, so only proxy creation succeeds; stateful sessions and
 * actual calls fail.
 */
package ch.ipi.esv.util.remoting.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.remoting.ServiceLocator;

import javax.naming.NamingException;

import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.EJBLocator;
import org.jboss.ejb.client.StatelessEJBLocator;
import org.junit.jupiter.api.Test;

/**
 * EJB remoting names and the EJB client's proxies returned for them (no server: only the proxy and its locator).
 */
class RemoteSessionBeanLookupTest {
  public interface Greeter {
    /**
     * The one-argument lookups read this constant; its app, module and bean parts are hello,
     * hello-ejb and GreeterBean.
     */
    String GLOBAL_NAME = "java:global/hello/hello-ejb/GreeterBean!ch.ipi.esv.util.remoting.lookup.RemoteSessionBeanLookupTest$Greeter";

    String greet(String name);
  }

  public interface Unnamed {
  }

  private static final String VIEW = Greeter.class.getName();

  @Test
  void buildsEJBNames() {
    // The layout is app/module/distinct/bean!view, with an empty distinct name giving "//" and
    // "?stateful" added for stateful beans; a null app leaves the first part empty.
    assertEquals("ejb:app/mod//GreeterBean!" + VIEW, RemoteSessionBeanLookup.jndiName(Greeter.class, "app", "mod", "GreeterBean", false));
    assertEquals("ejb:/mod//GreeterBean!" + VIEW + "?stateful", RemoteSessionBeanLookup.jndiName(Greeter.class, null, "mod", "GreeterBean", true));
    // Names taken from a global name keep its three parts as they stand, with no empty
    // distinct-name segment.
    assertEquals("ejb:hello/hello-ejb/GreeterBean!" + VIEW, RemoteSessionBeanLookup.getRemoteNameFromGlobalNameConstant(Greeter.class, false));
    assertEquals("ejb:a/b/C!" + VIEW + "?stateful", RemoteSessionBeanLookup.getRemoteNameFromGlobalName(Greeter.class, "java:global/a/b/C", true));

    // Only java:global names are accepted.
    assertThrows(IllegalArgumentException.class, () -> RemoteSessionBeanLookup.getRemoteNameFromGlobalName(Greeter.class, "java:app/b/C", false));
    // no GLOBAL_NAME constant
    assertThrows(RuntimeException.class, () -> RemoteSessionBeanLookup.getRemoteNameFromGlobalNameConstant(Unnamed.class, false));
  }

  @Test
  void serviceLocatorReturnsEJBClientProxies() {
    final ServiceLocator locator = ServiceLocator.getInstance();

    final Greeter byParts = locator.stateless(Greeter.class, "app", "mod", "GreeterBean");
    assertLocator(byParts, "app", "mod", "GreeterBean");
    assertLocator(locator.stateless(Greeter.class), "hello", "hello-ejb", "GreeterBean");
    // The empty app part of the name comes back as an empty string in the locator.
    assertLocator(locator.getRemote("ejb:/mod//OtherBean!" + VIEW), "", "mod", "OtherBean");

    // a view class that does not exist
    final GlobalException ex = assertThrows(GlobalException.class, () -> locator.getRemote("ejb:app/mod//GreeterBean!no.such.View"));
    assertTrue(ex.getCause().getMessage().contains(NamingException.class.getName()), ex.getCause().getMessage());

    // a stateful session and the call itself need a server: without one the EJB client has no receiver for the bean
    assertThrows(GlobalException.class, () -> locator.stateful(Greeter.class, "app", "mod", "CartBean"));
    // Creating a stateless proxy needs no server, but calling it does, failing with "No EJB
    // receiver".
    final IllegalStateException noReceiver = assertThrows(IllegalStateException.class, () -> byParts.greet("you"));
    assertTrue(noReceiver.getMessage().contains("No EJB receiver"), noReceiver.getMessage());
  }

  /**
   * Every proxy here must be a stateless one for the Greeter view with an empty distinct name.
   */
  private static void assertLocator(final Object proxy, final String app, final String module, final String bean) {
    assertTrue(EJBClient.isEJBProxy(proxy));
    final EJBLocator<?> locator = EJBClient.getLocatorFor(proxy);
    assertInstanceOf(StatelessEJBLocator.class, locator);
    assertEquals(Greeter.class, locator.getViewType());
    assertEquals(app, locator.getAppName());
    assertEquals(module, locator.getModuleName());
    assertEquals("", locator.getDistinctName());
    assertEquals(bean, locator.getBeanName());
  }
}
