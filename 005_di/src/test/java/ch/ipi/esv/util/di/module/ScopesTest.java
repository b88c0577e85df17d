/*
 * Feeds Scopes.combine lists of small binding modules. It checks that the injector built from the
 * result resolves a key from the last module that bound it, that a one-element list comes back
 * unchanged, and that an empty list is rejected.
 */
package ch.ipi.esv.util.di.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.di.Names;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Later modules override the bindings of earlier ones.
 */
class ScopesTest
{
	/**
	 * Every module binds "lang", but "region" is bound only when region is non-null. This lets
	 * later modules leave an earlier region binding untouched.
	 */
	private static Module module(String lang, String region)
	{
		return binder ->
		{
			binder.bind(String.class).annotatedWith(Names.named("lang")).toInstance(lang);
			if (region != null)
			{
				binder.bind(String.class).annotatedWith(Names.named("region")).toInstance(region);
			}
		};
	}

	@Test
	void laterScopesOverride()
	{
		// Trace: "lang" is bound to de, then fr, then it, and the last wins. "region" is bound
		// only by the first module, so "CH" survives.
		Injector injector = Guice.createInjector(Scopes.combine(Arrays.asList(module("de", "CH"), module("fr", null), module("it", null))));

		assertEquals("it", injector.getInstance(Key.get(String.class, Names.named("lang"))));
		assertEquals("CH", injector.getInstance(Key.get(String.class, Names.named("region"))));

		Module single = module("en", null);
		// A single module is returned as the same instance, not wrapped.
		assertSame(single, Scopes.combine(Collections.singletonList(single)));
		assertThrows(IllegalArgumentException.class, () -> Scopes.combine(Collections.<Module>emptyList()));
	}
}
