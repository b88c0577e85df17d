/*
 * Builds an injector from an XMLObjectFactoryModule around a factory instance and looks up the
 * bindings derived from its methods. A no-argument create method is looked up by its return type.
 * A one-argument create method is looked up as a Function keyed by the method name. Methods with
 * two arguments or another name must yield no binding.
 */
package ch.ipi.esv.util.di.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.di.Names;

import com.google.common.base.Function;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import org.junit.jupiter.api.Test;

/**
 * Factory methods of an object factory become bindings: no argument a provider, one argument a named function.
 */
public class XMLObjectFactoryModuleTest
{
	public static class Ticket
	{
		final String holder;

		Ticket(String holder)
		{
			this.holder = holder;
		}
	}

	/**
	 * The four methods cover each case: no argument, one argument, two arguments, and one argument
	 * without the create prefix.
	 */
	public static class ObjectFactory
	{
		public Ticket createTicket()
		{
			return new Ticket("anonymous");
		}

		public Ticket createTicketFor(String holder)
		{
			return new Ticket(holder);
		}

		public Ticket createShared(String first, String second)
		{
			return new Ticket(first + second);
		}

		public Ticket issue(String holder)
		{
			return new Ticket(holder);
		}
	}

	@Test
	void factoryMethodsBecomeBindings()
	{
		Injector injector = Guice.createInjector(new XMLObjectFactoryModule(new ObjectFactory()));

		Ticket ticket = injector.getInstance(Ticket.class);
		assertEquals("anonymous", ticket.holder);
		// Each lookup calls the factory method again, so two lookups give distinct Tickets.
		assertNotSame(ticket, injector.getInstance(Ticket.class));

		@SuppressWarnings("unchecked")
		Function<String, Ticket> forHolder = injector.getInstance(function("createTicketFor"));
		assertEquals("Ann", forHolder.apply("Ann").holder);

		// two arguments, or not a create method: no binding
		assertThrows(ConfigurationException.class, () -> injector.getInstance(function("createShared")));
		assertThrows(ConfigurationException.class, () -> injector.getInstance(function("issue")));
		// A null factory is rejected by the constructor with a NullPointerException, before any
		// injector is built.
		assertThrows(NullPointerException.class, () -> new XMLObjectFactoryModule(null));
	}

	/**
	 * The key uses the raw Function type because the binding is looked up without type arguments.
	 */
	private static Key<Function> function(String name)
	{
		return Key.get(Function.class, Names.named(name));
	}
}
