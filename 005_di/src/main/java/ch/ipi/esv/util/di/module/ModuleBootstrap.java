/*
 * Loads a Guice module by its class name through reflection and builds an injector from it in the
 * constructor. The object then acts as an Injector by forwarding every interface method to that
 * injector. Subclasses supply the module class name. Any failure while loading, instantiating or
 * building the injector becomes an Error that names the concrete subclass and the module. The
 * loaded module is kept and can be read back with getModule.
 */
package ch.ipi.esv.util.di.module;

import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.MembersInjector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.Element;
import com.google.inject.spi.InjectionPoint;
import com.google.inject.spi.TypeConverterBinding;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Guice-Adapter, der ein über seinen Klassennamen geladenes {@link Module} als {@link Injector} bereitstellt.
 */
public abstract class ModuleBootstrap implements Injector
{
	/**
	 * Built once in the constructor; each Injector method below delegates to it.
	 */
	private final Injector resolver;
    private final Module  module;
	
	protected ModuleBootstrap(String moduleName)
	{	super();
		
	    try
	    {
	        // The class needs an accessible no-argument constructor; a class that is not a Module
	        // fails the cast with a ClassCastException, which the RuntimeException branch catches.
	        this.module   = (Module)Class.forName(moduleName).newInstance();
	        this.resolver = Guice.createInjector(module);
	    }
	    catch (InstantiationException e)
	    {
	        // Each branch throws, so the constructor never completes with the final fields
	        // unassigned.
	        throw handleInitFailure(moduleName, e);
	    }
	    catch (IllegalAccessException e)
	    {
	        throw handleInitFailure(moduleName, e);
	    }
	    catch (ClassNotFoundException e)
	    {
	        throw handleInitFailure(moduleName, e);
	    }
	    catch (RuntimeException e)
	    {
	        // Also catches Guice's CreationException when the module's bindings cannot be built.
	        throw handleInitFailure(moduleName, e);
	    }
	}
	
	/**
	 * getClass() yields the concrete subclass, so a subclass Foo loading module Bar reports
	 * "failed to initialize Foo. tried to load module: Bar".
	 */
	private Error handleInitFailure(String moduleName, Exception fail)
		throws Error
	{
	    return new Error(
	    	String.format(
	    		"failed to initialize %s. tried to load module: %s ",
	    		this.getClass().getName(),
	    		moduleName),
	        fail);
	}

    public Module getModule()
    {
        return module;
    }



	@Override
	public Injector createChildInjector(Iterable<? extends Module> modules)
	{
		// The child injector inherits every binding of the injector built from the loaded module.
		return resolver.createChildInjector(modules);
	}



	@Override
	public Injector createChildInjector(Module... modules)
	{
		return resolver.createChildInjector(modules);
	}



	@Override
	public <T> List<Binding<T>> findBindingsByType(TypeLiteral<T> arg0)
	{
		return resolver.findBindingsByType(arg0);
	}



	@Override
	public <T> Binding<T> getBinding(Class<T> arg0)
	{
		return resolver.getBinding(arg0);
	}



	@Override
	public <T> Binding<T> getBinding(Key<T> arg0)
	{
		return resolver.getBinding(arg0);
	}



	@Override
	public Map<Key<?>, Binding<?>> getBindings()
	{
		return resolver.getBindings();
	}



	@Override
	public <T> T getInstance(Class<T> arg0)
	{
		return resolver.getInstance(arg0);
	}



	@Override
	public <T> T getInstance(Key<T> arg0)
	{
		return resolver.getInstance(arg0);
	}



	@Override
	public <T> MembersInjector<T> getMembersInjector(Class<T> arg0)
	{
		return resolver.getMembersInjector(arg0);
	}



	@Override
	public <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> arg0)
	{
		return resolver.getMembersInjector(arg0);
	}



	@Override
	public com.google.inject.Injector getParent()
	{
		// The injector comes straight from Guice.createInjector, so it has no parent and this
		// returns null.
		return resolver.getParent();
	}



	@Override
	public <T> Provider<T> getProvider(Class<T> arg0)
	{
		return resolver.getProvider(arg0);
	}



	@Override
	public <T> Provider<T> getProvider(Key<T> arg0)
	{
		return resolver.getProvider(arg0);
	}



	@Override
	public void injectMembers(Object arg0)
	{
		resolver.injectMembers(arg0);
	}



	@Override
	public Map<Key<?>, Binding<?>> getAllBindings()
	{
		return resolver.getAllBindings();
	}



	@Override
	public <T> Binding<T> getExistingBinding(Key<T> arg0)
	{
		return resolver.getExistingBinding(arg0);
	}



	@Override
	public Map<Class<? extends Annotation>, Scope> getScopeBindings()
	{
		return resolver.getScopeBindings();
	}



	@Override
	public Set<TypeConverterBinding> getTypeConverterBindings()
	{
		return resolver.getTypeConverterBindings();
	}



	@Override
	public List<Element> getElements()
	{
		return resolver.getElements();
	}



	@Override
	public Map<TypeLiteral<?>, List<InjectionPoint>> getAllMembersInjectorInjectionPoints()
	{
		return resolver.getAllMembersInjectorInjectionPoints();
	}
}
