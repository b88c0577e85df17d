package ch.ipi.esv.util.di.module;

import com.google.inject.Module;
import com.google.inject.binder.ScopedBindingBuilder;

/**
 * Erweiterungspunkt des Guice-Interface Module
 */
public interface IPIModule extends Module
{
	<T> ScopedBindingBuilder bindJndi(Class<T> clazz, String jndiName);
	
	<T> ScopedBindingBuilder bindJndiSessionBean(Class<T> clazz, boolean convertToEJBNaming, boolean stateful);
	
	<T> ScopedBindingBuilder bindRemoteJndi(Class<T> clazz, String globalName, boolean stateful);
	
	<T> ScopedBindingBuilder namedBindJndi(String bindingName, Class<T> clazz, String jndiName);
	
	<T> ScopedBindingBuilder namedBindJndiSessionBean(String bindingName, Class<T> clazz, boolean convertToEJBNaming, boolean stateful);
	
	<T> ScopedBindingBuilder namedBindRemoteJndi(String bindingName, Class<T> clazz, String globalName, boolean stateful);
}
