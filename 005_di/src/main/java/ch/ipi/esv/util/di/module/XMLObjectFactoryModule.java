package ch.ipi.esv.util.di.module;

import ch.ipi.esv.util.di.Names;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.apache.commons.lang3.Validate;

/**
 * Guice-Module für die Konversion von Factory-Methoden eines Objekt-Factory-Objekt (wie JAXBs ObjectFactory)
 * zu Bindings.
 * <p>
 * Beispiel:
 * <pre>
 *      &#064;XmlRegistry
 *      public class ObjectFactory
 *      {
 *          public Foo createFoo() { ... }
 *          public Bar createBar(double d) { ... }
 *      }
 *      
 *      <b>new XMLObjectFactoryModule(new ObjectFactory());</b>
 *      
 *      // liefert ein Binding für Foo, welches im Injector per @Inject Foo eingebunden werden kann
 *      // liefert ein Binding für Function mit @Named("createBar"). Mittels @Inject @Named("createBar")
 *      // kann die Function im Injector benutzt werden.
 * </pre>
 */
public class XMLObjectFactoryModule extends AbstractModule
{
	private final Object objectFactory;

	public XMLObjectFactoryModule(Object objectFactory)
	{	super();
	
		Validate.notNull(objectFactory);
		
		this.objectFactory = objectFactory;
	}

    protected void configure()
    {
    	// getMethods returns public methods, including inherited ones. Only names starting with
    	// "create" are used.
    	for (Method m : objectFactory.getClass().getMethods())
    	{
    		if (m.getName().startsWith("create"))
    		{
    			Class<?>[] params = m.getParameterTypes();
    			// No parameter gives a provider for the return type. One parameter gives a named
    			// Function. Methods with two or more parameters are skipped.
    			if (params.length == 0)
    			{
    				registerProvider(m.getReturnType(), m);
    			}
    			else if (params.length == 1)
    			{
    				registerFunction(m);
    			}
    		}
    	}
    }

    private <X> void registerProvider(Class<X> type, Method m)
    {
    	Provider<X> provider = createProvider(m);
    	// Two create methods with the same return type would bind the same type twice, which Guice
    	// rejects when the injector is created.
    	binder().bind(type).toProvider(provider);
    }

	private <X> Provider<X> createProvider(Method m)
	{
		return MethodHandleProxies.asInterfaceInstance(Provider.class, getHandle(m));
	}

	private <P, X> void registerFunction(Method m)
	{
		Function<P, X> f = createFunction(m);
		
    	// All one-argument factories share the raw type Function, so only the method name tells
    	// them apart, for example @Named("createBar").
    	binder().bind(Function.class).annotatedWith(Names.named(m.getName())).toInstance(f);
	}

	private <P, X> Function<P, X> createFunction(Method m)
	{
		return MethodHandleProxies.asInterfaceInstance(Function.class, getHandle(m));
	}

	private MethodHandle getHandle(Method m)
	{
		try
		{
			// bindTo fixes objectFactory as the receiver. The handle then takes only the method's
			// own parameters: none for Provider.get, one for Function.apply.
			return MethodHandles.publicLookup().unreflect(m).bindTo(objectFactory);
		}
		catch (IllegalAccessException e)
		{
			throw Throwables.propagate(e);
		}
	}
}
