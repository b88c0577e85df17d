/*
 * Merges a non-empty list of modules into one, in which each later module's bindings replace those
 * of the earlier ones.
 */
package ch.ipi.esv.util.di.module;

import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Hilfsklasse für das Kombinieren von {@link Module}s.
 */
public class Scopes
{
	private Scopes()
	{
	}

	@Nonnull
	public static Module combine(List<? extends Module> scopes)
	{
		int numScopes = scopes.size();
		switch (numScopes)
		{
			case 0:
			{
				throw new IllegalArgumentException();
			}
			case 1:
			{
				return scopes.get(0);
			}
			default:
			{
				Module scoped = scopes.get(0);
				
				for (int i = 1; i < numScopes; ++i)
				{
					// For [A, B, C] this gives override(override(A).with(B)).with(C), so C wins
					// over B and A for the same key.
					scoped = Modules.override(scoped).with(scopes.get(i));
				}
				
				return scoped;
			}
		}
	}
}
