/*
 * Runs ExceptionInterceptor.intercept on a hand-built InvocationContext whose proceed calls a
 * lambda, and checks what leaves the interceptor for each outcome. Results and GlobalExceptions
 * pass through unchanged. Other exceptions become GlobalExceptions with the default message and a
 * numbered GlobalCause. An OptimisticLockException anywhere in the cause chain becomes a
 * GlobalConcurrencyException. An ExceptionStrategy annotation on the target's class may map an
 * exception first.
 */
package ch.ipi.esv.util.remoting.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.GlobalCause;
import ch.ipi.esv.util.global.GlobalConcurrencyException;
import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.global.exception.ExceptionProcessor;
import ch.ipi.esv.util.global.exception.ExceptionStrategy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.interceptor.InvocationContext;
import javax.persistence.OptimisticLockException;

import org.junit.jupiter.api.Test;

/**
 * Every exception leaves the facade as a {@link GlobalException}.
 */
class ExceptionInterceptorTest {
  private final ExceptionInterceptor interceptor = new ExceptionInterceptor();

  public static class Facade {
  }

  /** maps IllegalStateException to an application message, fails on UnsupportedOperationException */
  public static class StateToMessage implements ExceptionProcessor {
    /**
     * Returns the replacement exception, or null when the exception is not mapped. For
     * UnsupportedOperationException it throws instead, to act as a strategy that fails.
     */
    @Override
    public Throwable apply(final Throwable t, final long id) {
      if (t instanceof UnsupportedOperationException) {
        throw new IllegalArgumentException("strategy broken");
      }
      return t instanceof IllegalStateException ? new GlobalException("app.msg.state") : null;
    }
  }

  /**
   * The interceptor finds this processor through the annotation on the class of the context's
   * target.
   */
  @ExceptionStrategy(StateToMessage.class)
  public static class StrategyFacade {
  }

  @Test
  void resultsAndGlobalExceptionsPassThrough() {
    assertEquals("done", interceptor.intercept(call(new Facade(), () -> "done")));

    final GlobalException own = new GlobalException("app.msg.own");
    // The very same instance leaves the interceptor, not a wrapped copy.
    assertSame(own, assertThrows(GlobalException.class, () -> interceptor.intercept(call(new Facade(), () -> {
      throw own;
    }))));
  }

  @Test
  void otherExceptionsBecomeNumberedGlobalExceptions() {
    final GlobalException first = assertThrows(GlobalException.class,
        () -> interceptor.intercept(call(new Facade(), () -> {
          throw new java.io.IOException("disk");
        })));
    // The default key is used, and the GlobalCause's message keeps the original class name and
    // message, "java.io.IOException: disk".
    assertEquals("ipi.msg.default", first.getGlobalMessage().getI18NKey());
    final GlobalCause cause = (GlobalCause) first.getCause();
    assertTrue(cause.getMessage().contains("java.io.IOException: disk"), cause.getMessage());

    final GlobalException second = assertThrows(GlobalException.class,
        () -> interceptor.intercept(call(new Facade(), () -> {
          throw new IllegalStateException();
        })));
    // Each converted exception gets a number one higher than the last.
    assertEquals(cause.getExceptionNumber() + 1, ((GlobalCause) second.getCause()).getExceptionNumber());
  }

  @Test
  void optimisticLockAnywhereInTheChainIsAConcurrencyException() {
    final GlobalException ex = assertThrows(GlobalException.class, () -> interceptor.intercept(call(new Facade(), () -> {
      // The lock exception is wrapped in a RuntimeException, so it is found by walking the causes,
      // not by the thrown type.
      throw new RuntimeException(new OptimisticLockException("row changed"));
    })));
    assertInstanceOf(GlobalConcurrencyException.class, ex);
    assertEquals("esv.msg.db.version", ex.getGlobalMessage().getI18NKey());
  }

  @Test
  void exceptionStrategyOfTheTarget() {
    final GlobalException mapped = assertThrows(GlobalException.class,
        () -> interceptor.intercept(call(new StrategyFacade(), () -> {
          throw new IllegalStateException();
        })));
    assertEquals("app.msg.state", mapped.getGlobalMessage().getI18NKey());

    // not mapped by the strategy, and a failing strategy: the default message
    for (final Exception ex : new Exception[] { new IllegalArgumentException(), new UnsupportedOperationException() }) {
      final GlobalException unmapped = assertThrows(GlobalException.class,
          () -> interceptor.intercept(call(new StrategyFacade(), () -> {
            throw ex;
          })));
      assertEquals("ipi.msg.default", unmapped.getGlobalMessage().getI18NKey());
    }
  }

  /**
   * Only the target and proceed affect these tests; getMethod reports Callable.call, and the other
   * members return empty values.
   */
  private static InvocationContext call(final Object target, final Callable<Object> body) {
    return new InvocationContext() {
      private final Map<String, Object> data = new HashMap<>();

      @Override
      public Object getTarget() {
        return target;
      }

      @Override
      public Object getTimer() {
        return null;
      }

      @Override
      public Method getMethod() {
        try {
          // NoSuchMethodException is checked and must be handled, although Callable always
          // declares call.
          return Callable.class.getMethod("call");
        } catch (NoSuchMethodException e) {
          throw new IllegalStateException(e);
        }
      }

      @Override
      public Constructor<?> getConstructor() {
        return null;
      }

      @Override
      public Object[] getParameters() {
        return new Object[0];
      }

      @Override
      public void setParameters(final Object[] params) {
      }

      @Override
      public Map<String, Object> getContextData() {
        // One map per context, so data the interceptor stores lasts for this call.
        return data;
      }

      @Override
      public Object proceed() throws Exception {
        // Whatever the body throws reaches intercept as the exception of the intercepted call.
        return body.call();
      }
    };
  }
}
