package ch.ipi.esv.util.remoting.facade;

import ch.ipi.esv.util.global.GlobalConcurrencyException;
import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.global.JEEInterceptor;
import ch.ipi.esv.util.global.exception.ExceptionInducer;
import ch.ipi.esv.util.global.exception.ExceptionStrategies;
import ch.ipi.esv.util.logging.LogMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.OptimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor that will be integrated to define the boundary (scope) of
 * exception handling in JEE application. It makes sure that <strong>all</strong>
 * exceptions are eventually left as an {@link GlobalException} but logged with unique ID
 * Apparently the UID is only unique among this JVM (so should not be exposed anywhere else)
 */
public class ExceptionInterceptor implements JEEInterceptor {
  private static final long serialVersionUID = -1316362942L;

  private static final Logger LOG = LoggerFactory.getLogger(ExceptionInterceptor.class);

  private static final AtomicLong EX_ID_SEQ = new AtomicLong();

  /**
   * Any GlobalException passes through unchanged, with no new ID and no log entry. Every other
   * Throwable gets a fresh ID and leaves as a GlobalException.
   */
  @AroundInvoke public Object intercept(InvocationContext invocationContext) throws GlobalException {
    long exId;
    try {
      ExceptionInducer.induce(invocationContext);
      return invocationContext.proceed();
    } catch (GlobalException ipiEx) {
      throw ipiEx;
    } catch (Throwable ex) {
      // An ID is drawn only when an exception is wrapped. The AtomicLong keeps concurrent calls
      // from sharing an ID, but IDs are unique only within this JVM.
      exId = EX_ID_SEQ.incrementAndGet();
      // The lock check runs before the strategies. A lock conflict anywhere in the cause chain
      // therefore always becomes a GlobalConcurrencyException, whatever a strategy would return.
      final Throwable concEx = checkForOptimisticLockException(ex, exId);
      if (concEx instanceof GlobalConcurrencyException) {
        throw (GlobalException) concEx;
      }

      final Throwable differentEx = consultExceptionStrategy(invocationContext, ex, exId);
      if (differentEx instanceof GlobalException) {
        throw (GlobalException) differentEx;
      }

      // This is reached only when the strategy result is not a GlobalException. That result is
      // logged under the same ID and then wrapped.
      LogMessage.ID_1.infoWithThrowable(differentEx, exId, LOG, differentEx.toString());
      final String errMsgKey = LogMessage.ID_1.getI18NKey();
      assert errMsgKey != null;
      throw new GlobalException(errMsgKey, differentEx, exId); // NOSONAR squid:S1166 squid:S1165
    }
  }

  @Nonnull
  private Throwable checkForOptimisticLockException(Throwable ex, final long exId) {
    Throwable it = ex;
    // Walks the whole cause chain and stops at the first null cause.
    for (; it != null; it = it.getCause()) {
      if (it instanceof OptimisticLockException) {
        // Logs the top-level exception, not the nested lock exception.
        LogMessage.ID_1000.infoWithThrowable(ex, exId, LOG);
        final String errMsgKey = LogMessage.ID_1000.getI18NKey();
        assert errMsgKey != null;
        return new GlobalConcurrencyException(errMsgKey, ex, exId); // NOSONAR squid:S1166
      }
    }
    return ex;
  }

  @Nonnull
  private Throwable consultExceptionStrategy(InvocationContext invocationContext, Throwable ex, final long exId) {
    try {
      return ExceptionStrategies.apply(invocationContext, ex, exId);
    } catch (RuntimeException ex1) { // NOSONAR squid:S2221
      LogMessage.ID_0.debugWithThrowable(ex1, LOG, "failed in ExceptionStrategy consultation");  // NOSONAR squid:S1166
      return ex;
    }
  }
}
