/*
 * Builds a Guice injector from IPIModules after first adding a module that binds
 * javax.naming.Context to ContextProvider's local context provider. Callers then get instances
 * only through getInstance, so the Guice Injector itself stays inside.
 */
package ch.ipi.esv.util.di;

import ch.ipi.esv.util.di.module.IPIModule;
import ch.ipi.esv.util.di.provider.ContextProvider;

import com.google.common.collect.Iterables;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;

/**
 * Guice-Injector für {@link IPIModule}s, in dem der JNDI-{@link Context} des {@link ContextProvider} gebunden ist.
 */
public final class IPIInjector
{
	private final Injector injector;

	private IPIInjector(Injector injector)
	{
		this.injector = injector;
	}

	public static IPIInjector createInjector(IPIModule... modules)
	{
		// The varargs form delegates to the Iterable form.
		return createInjector(Arrays.asList(modules));
	}

	public static IPIInjector createInjector(Iterable<? extends IPIModule> modules)
	{
		List<Module> all = new ArrayList<>();
		// The Context module goes in ahead of the caller's modules; Guice rejects a second binding
		// of Context, so those modules must not bind it themselves.
		all.add(new AbstractModule()
		{
			@Override
			protected void configure()
			{
				bind(Context.class).toProvider(ContextProvider.getLocalContextProvider());
			}
		});
		Iterables.addAll(all, modules);

		return new IPIInjector(Guice.createInjector(all));
	}

	public <T> T getInstance(Class<T> type)
	{
		return injector.getInstance(type);
	}
}
