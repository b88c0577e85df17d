/*
 * Builds Guice injectors from this module plus optional extra modules, and binds types to JNDI
 * lookups while the module is being configured. getInjector and getInjectorWithExtraBinding put
 * this module first in a list, then any extras, and pass the list to IPIInjector.createInjector.
 * getInjectedInstance resolves one type through getInjector. Every bind method ends in a
 * JNDIBindings call on this module's binder(), which Guice only allows inside configure(). The
 * session-bean variants read the bound class's static GLOBAL_NAME field and, if asked, turn it
 * into a remote name before binding.
 */
package ch.ipi.esv.util.di.module;

import ch.ipi.esv.util.di.IPIInjector;
import ch.ipi.esv.util.di.binding.JNDIBindings;
import ch.ipi.esv.util.remoting.lookup.RemoteSessionBeanLookup;

import com.google.inject.AbstractModule;
import com.google.inject.binder.ScopedBindingBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * IPIModule basierend auf Guice's AbstractModule.
 */
public abstract class AbstractIPIModule extends AbstractModule implements IPIModule
{
	public IPIInjector getInjector(IPIModule... others)
	{
		int numOthers = others.length;
		
		// With no extras, the module is passed on its own and no list is built.
		if (numOthers == 0)
			return IPIInjector.createInjector(this);

		// Capacity is the extras plus this module, which goes first; two extras give a list of
		// three.
		List<IPIModule> modules = new ArrayList<>(numOthers + 1);
		modules.add(this);
		modules.addAll(Arrays.asList(others));
		
		return IPIInjector.createInjector(modules);
	}
	
	public <T> IPIInjector getInjectorWithExtraBinding(Class<T> interfaceClass, T instance, IPIModule... others)
	{
		// The instance is checked before any module is built, because the singleton module binds
		// interfaceClass to exactly this object.
		if (instance == null)
		{
			throw new IllegalArgumentException("instance must be provided");
		}
		
		int numOthers = others.length;

		// Room for this module, the singleton binding module and the extras, in that order.
		List<IPIModule> modules = new ArrayList<>(numOthers + 2);
		modules.add(this);
		modules.add(IPIModules.createSingleton(interfaceClass, instance));
		modules.addAll(Arrays.asList(others));
		
		return IPIInjector.createInjector(modules);
	}
	
	/**
	 * Goes through getInjector on every call, with the same module order.
	 */
	public <T> T getInjectedInstance(Class<T> clazz, IPIModule... others)
	{
		return getInjector(others).getInstance(clazz);
	}

	@Override
	public <T> ScopedBindingBuilder bindJndi(Class<T> clazz, String jndiName)
	{
		return JNDIBindings.bindJNDI(binder(), clazz, jndiName);
	}

	@Override
	public <T> ScopedBindingBuilder bindRemoteJndi(Class<T> clazz, String globalName, boolean stateful)
	{
		// The global name is translated first, so remote bindings end in the same JNDIBindings
		// call as plain ones.
		return bindJndi(clazz, RemoteSessionBeanLookup.getRemoteNameFromGlobalName(clazz, globalName, stateful));
	}

	@Override
	public <T> ScopedBindingBuilder bindJndiSessionBean(Class<T> clazz, boolean convertToEJBNaming, boolean stateful)
	{
		try
		{
			// Reads a static GLOBAL_NAME declared directly on clazz, forcing access if it is
			// private; a missing or non-static field gives IllegalArgumentException, and a null
			// value fails at toString.
			String globalName = FieldUtils.readDeclaredStaticField(clazz, "GLOBAL_NAME", true).toString();

			if (convertToEJBNaming)
			{
				return bindRemoteJndi(clazz, globalName, stateful);
			}

			return bindJndi(clazz, globalName);
		}
		catch (IllegalAccessException e)
		{
			// The checked IllegalAccessException is rethrown unchecked, so callers inside
			// configure() need no handler.
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T> ScopedBindingBuilder namedBindJndi(String bindingName, Class<T> clazz, String jndiName)
	{
		return JNDIBindings.namedBindJNDI(binder(), bindingName, clazz, jndiName);
	}

	@Override
	public <T> ScopedBindingBuilder namedBindRemoteJndi(String bindingName, Class<T> clazz, String globalName, boolean stateful)
	{
		return namedBindJndi(bindingName, clazz, RemoteSessionBeanLookup.getRemoteNameFromGlobalName(clazz, globalName, stateful));
	}

	@Override
	public <T> ScopedBindingBuilder namedBindJndiSessionBean(String bindingName, Class<T> clazz, boolean convertToEJBNaming, boolean stateful)
	{
		try
		{
			// Same lookup of GLOBAL_NAME as the unnamed variant; the binding name is passed
			// through unchanged.
			String globalName = FieldUtils.readDeclaredStaticField(clazz, "GLOBAL_NAME", true).toString();

			if (convertToEJBNaming)
			{
				return namedBindRemoteJndi(bindingName, clazz, globalName, stateful);
			}

			return namedBindJndi(bindingName, clazz, globalName);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
}
