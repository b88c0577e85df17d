/*
 * Checks AbstractIPIModule's JNDI binding methods end to end: plain and named lookups, and session
 * bean bindings both local and remote. Services are bound once into the in-memory naming service,
 * and the modules under test resolve them through IPIInjector. Further tests cover an extra
 * instance binding combined with another module, a lookup that finds nothing and surfaces only at
 * provision, and a session bean interface without a GLOBAL_NAME constant, which fails when the
 * injector is created.
 */
package ch.ipi.esv.util.di.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.di.IPIInjector;

import com.google.inject.CreationException;
import com.google.inject.ProvisionException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.EJBLocator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A module with JNDI bindings, resolved through {@link IPIInjector} against the in-memory naming service of
 * jndi.properties ({@code ejb:} names go to the EJB client, which hands out proxies without a server).
 */
class AbstractIPIModuleTest
{
	public interface Greeter
	{
		String greet(String name);
	}

	public interface Clock
	{
		/**
		 * The session bean bindings need this constant; the test with Greeter, which has none,
		 * fails at injector creation.
		 */
		String GLOBAL_NAME = "java:global/shop/shop-ejb/ClockBean!ch.ipi.esv.util.di.module.AbstractIPIModuleTest$Clock";

		long now();
	}

	public interface Audit
	{
	}

	/**
	 * Asks for each service both unqualified and under a Named qualifier, so all four binding
	 * methods are exercised at once.
	 */
	static class Reception
	{
		final Greeter greeter;
		final Greeter polite;
		final Clock clock;
		final Clock remoteClock;

		@Inject
		Reception(Greeter greeter, @Named("polite") Greeter polite, Clock clock, @Named("remote") Clock remoteClock)
		{
			this.greeter = greeter;
			this.polite = polite;
			this.clock = clock;
			this.remoteClock = remoteClock;
		}
	}

	static class ReceptionModule extends AbstractIPIModule
	{
		@Override
		protected void configure()
		{
			bindJndi(Greeter.class, "greeters/plain");
			namedBindJndi("polite", Greeter.class, "greeters/polite");
			bindJndiSessionBean(Clock.class, false, false);
			namedBindJndiSessionBean("remote", Clock.class, true, false);
		}
	}

	@BeforeAll
	static void bindServices() throws NamingException
	{
		// The InitialContext is built from jndi.properties, pointing at the in-memory naming
		// service.
		Context ctx = new InitialContext();
		bind(ctx, "greeters/plain", (Greeter) name -> "hi " + name);
		bind(ctx, "greeters/polite", (Greeter) name -> "good day, " + name);
		bind(ctx, Clock.GLOBAL_NAME, (Clock) () -> 42L);
	}

	/**
	 * Creates any missing subcontext along a slash-separated name before binding. For GLOBAL_NAME,
	 * "java:global", "shop" and "shop-ejb" are looked up or created, and the value is bound under
	 * "ClockBean!...$Clock".
	 */
	private static void bind(Context ctx, String name, Object value) throws NamingException
	{
		String[] parts = name.split("/");
		Context sub = ctx;
		for (int i = 0; i < parts.length - 1; i++)
		{
			try
			{
				sub = (Context) sub.lookup(parts[i]);
			}
			catch (NameNotFoundException e)
			{
				// Only a name that is not found leads to a new subcontext; other naming errors
				// propagate.
				sub = sub.createSubcontext(parts[i]);
			}
		}
		sub.bind(parts[parts.length - 1], value);
	}

	@Test
	void moduleResolvesJNDIBindings()
	{
		// getInjectedInstance builds an injector from this module and asks it for Reception.
		Reception reception = new ReceptionModule().getInjectedInstance(Reception.class);

		assertEquals("hi Ann", reception.greeter.greet("Ann"));
		assertEquals("good day, Ann", reception.polite.greet("Ann"));
		assertEquals(42L, reception.clock.now());

		// converted to the EJB naming: ejb:shop/shop-ejb/ClockBean!...
		assertTrue(EJBClient.isEJBProxy(reception.remoteClock));
		EJBLocator<?> locator = EJBClient.getLocatorFor(reception.remoteClock);
		assertEquals("shop", locator.getAppName());
		assertEquals("shop-ejb", locator.getModuleName());
		assertEquals("ClockBean", locator.getBeanName());
		assertEquals(Clock.class, locator.getViewType());
	}

	@Test
	void extraBindingAndOtherModules()
	{
		Audit audit = new Audit()
		{
		};
		AbstractIPIModule other = new AbstractIPIModule()
		{
			@Override
			protected void configure()
			{
				namedBindJndi("backup", Greeter.class, "greeters/polite");
			}
		};

		// Audit is bound to this exact instance, and the other module's bindings are added
		// alongside.
		IPIInjector injector = new ReceptionModule().getInjectorWithExtraBinding(Audit.class, audit, other);
		assertSame(audit, injector.getInstance(Audit.class));
		assertEquals("hi Bob", injector.getInstance(Reception.class).greeter.greet("Bob"));

		// A null instance for the extra binding is rejected.
		assertThrows(IllegalArgumentException.class, () -> new ReceptionModule().getInjectorWithExtraBinding(Audit.class, null));
	}

	@Test
	void unboundNamesAndMissingGlobalName()
	{
		AbstractIPIModule unbound = new AbstractIPIModule()
		{
			@Override
			protected void configure()
			{
				bindJndi(Greeter.class, "greeters/none");
			}
		};
		// The missing name fails only when the instance is provided, not when the injector is
		// created.
		ProvisionException notFound = assertThrows(ProvisionException.class, () -> unbound.getInjectedInstance(Greeter.class));
		assertTrue(notFound.getMessage().contains("greeters/none not found"), notFound.getMessage());

		// Greeter has no GLOBAL_NAME constant
		AbstractIPIModule noGlobalName = new AbstractIPIModule()
		{
			@Override
			protected void configure()
			{
				bindJndiSessionBean(Greeter.class, true, true);
			}
		};
		// Without GLOBAL_NAME the binding cannot be set up, so injector creation itself fails.
		assertThrows(CreationException.class, noGlobalName::getInjector);
	}
}
