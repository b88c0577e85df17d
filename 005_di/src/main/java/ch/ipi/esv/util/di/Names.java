/*
 * Static delegates to Guice's Names, giving this package one entry point for named annotations and
 * property bindings.
 */
package ch.ipi.esv.util.di;

import com.google.inject.Binder;
import com.google.inject.name.Named;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Zugang zu Guice's {@link com.google.inject.name.Names}.
 */
public final class Names
{
	private Names()
	{
	}

	@Nonnull
	public static Named named(String name)
	{
		// The annotation matches injection points marked with a Named of the same value.
		return com.google.inject.name.Names.named(name);
	}

	public static void bindProperties(Binder binder, Map<String, String> properties)
	{
		com.google.inject.name.Names.bindProperties(binder, properties);
	}
}
