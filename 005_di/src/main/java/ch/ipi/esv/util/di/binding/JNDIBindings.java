/*
 * Binds a type, optionally qualified by a name, to a JNDIProvider built from that type and a JNDI
 * name. The named variant goes through Names.named to add the Named qualifier. Each returns the
 * ScopedBindingBuilder, so the caller can still choose a scope.
 */
package ch.ipi.esv.util.di.binding;

import ch.ipi.esv.util.di.Names;
import ch.ipi.esv.util.di.provider.JNDIProvider;

import com.google.inject.Binder;
import com.google.inject.binder.ScopedBindingBuilder;

/**
 * Bindings von Typen an JNDI-Namen über {@link JNDIProvider}.
 */
public final class JNDIBindings
{
	private JNDIBindings()
	{
	}

	public static <T> ScopedBindingBuilder bindJNDI(Binder binder, Class<T> type, String jndiName)
	{
		return binder.bind(type).toProvider(new JNDIProvider<>(type, jndiName));
	}

	public static <T> ScopedBindingBuilder namedBindJNDI(Binder binder, String bindingName, Class<T> type, String jndiName)
	{
		return binder.bind(type).annotatedWith(Names.named(bindingName)).toProvider(new JNDIProvider<>(type, jndiName));
	}
}
