package ch.ipi.esv.util.di.provider;

import com.google.inject.Provider;

/**
 * {@link Provider} für die Beschreibung von "Things to be lazily looked up / created / constructed" in der Guice-Spezifikation.
 * <p>
 * Implementierungen stellen Quellen von Objekten für den Guice-Injector dar.
 * 
 * @param <T> Typ des Objektes, welches geliefert wird (get().getClass() == T oder Sub-Klasse von T)
 */
public interface IPIProvider<T> extends Provider<T>
{
}
