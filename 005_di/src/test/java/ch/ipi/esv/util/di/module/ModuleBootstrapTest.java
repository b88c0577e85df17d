/*
 * Checks that a ModuleBootstrap subclass, given a module class name, loads that module and
 * resolves instances through its bindings. It also checks that an unknown name fails during
 * construction.
 */
package ch.ipi.esv.util.di.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;

import org.junit.jupiter.api.Test;

/**
 * A caller's own {@link ModuleBootstrap}: the module named by its class is the injector.
 */
class ModuleBootstrapTest
{
	public static class Greetings extends AbstractModule
	{
		@Override
		protected void configure()
		{
			bind(String.class).toInstance("hello");
		}
	}

	/**
	 * Boot only passes the module name on to ModuleBootstrap, so the test exercises the base class
	 * alone.
	 */
	static class Boot extends ModuleBootstrap
	{
		Boot(String moduleName)
		{
			super(moduleName);
		}
	}

	@Test
	void moduleLoadedByNameServesItsBindings()
	{
		Boot boot = new Boot(Greetings.class.getName());
		assertInstanceOf(Greetings.class, boot.getModule());
		// The String comes from the toInstance binding in Greetings.configure.
		assertEquals("hello", boot.getInstance(String.class));

		// The failure is an Error thrown by the constructor, not on first lookup, and it carries
		// the ClassNotFoundException as its cause.
		Error e = assertThrows(Error.class, () -> new Boot("no.such.Module"));
		assertInstanceOf(ClassNotFoundException.class, e.getCause());
	}
}
