/*
 * Creates one-purpose modules; createSingleton returns a module whose configure binds the given
 * type to the given fixed instance.
 */
package ch.ipi.esv.util.di.module;

/**
 * Utility für die Erzeugung von IPIModules.
 */
public class IPIModules
{
	private IPIModules()
	{
	}
	
	public static <T> IPIModule createSingleton(final Class<T> interfaceClass, final T instance)
	{
		return new AbstractIPIModule()
		{
			@Override
			protected void configure()
			{
				bind(interfaceClass).toInstance(instance);
			}
		};
	}
}
