/*
 * Control surface of a memoizing wrapper: it exposes the wrapped origin and the memoized values
 * keyed by method, and it schedules, forces or drops memoization per method.
 */
package ch.ipi.esv.util.type.invoke;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nonnull;

public interface MemoizationControl<T> {

  @Nonnull T getOrigin ();

  @Nonnull Map<Method, Object> getMemoizedValues ();

  void memoizeNext (final Method methodToMemoize);

  <V> V memoizeNow (final Method methodToMemoize, final Object... arguments) throws InvocationTargetException;

  void forget (final Method memoizedMethod);

  void forgetAll ();

}
