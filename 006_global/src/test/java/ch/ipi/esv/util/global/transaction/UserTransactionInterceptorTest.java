package ch.ipi.esv.util.global.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.interceptor.InvocationContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.Test;

class UserTransactionInterceptorTest {

  /** Records the calls on a user transaction that has the given status. */
  private static UserTransaction recorder(List<String> calls, int status) {
    // Each call is logged by method name, and setTransactionTimeout also logs its argument.
    // getStatus answers the fixed status, and every other method returns null.
    return (UserTransaction) Proxy.newProxyInstance(UserTransaction.class.getClassLoader(),
            new Class<?>[] {UserTransaction.class}, (proxy, m, args) -> {
              calls.add(m.getName() + (m.getName().equals("setTransactionTimeout") ? args[0] : ""));
              return m.getName().equals("getStatus") ? status : null;
            });
  }

  private static InvocationContext call(Method method, Callable<Object> body) {
    return (InvocationContext) Proxy.newProxyInstance(InvocationContext.class.getClassLoader(),
            new Class<?>[] {InvocationContext.class}, (proxy, m, args) -> m.getName().equals("getMethod") ? method : body.call());
  }

  public void plain() {}

  /**
   * rolledBack requests rollback and a two-minute timeout. plain has neither annotation.
   */
  @UserTransactionRollback @UserTransactionTimeout(value = 2, unit = TimeUnit.MINUTES) public void rolledBack() {}

  @Test void wrapsTheCallInItsOwnTransaction() throws Exception {
    List<String> calls = new ArrayList<>();
    UserTransactionInterceptor interceptor = new UserTransactionInterceptor(recorder(calls, Status.STATUS_NO_TRANSACTION));
    assertEquals("done", interceptor.withUserTransaction(call(getClass().getMethod("plain"), () -> "done")));
    // Without a timeout annotation the timeout is set to 0 before begin and reset to 0 after
    // commit.
    assertEquals(List.of("getStatus", "setTransactionTimeout0", "begin", "commit", "setTransactionTimeout0"), calls);

    calls.clear();
    interceptor.withUserTransaction(call(getClass().getMethod("rolledBack"), () -> null));
    // Two minutes become 120 seconds. The transaction is marked rollback-only and ended with
    // rollback instead of commit.
    assertEquals(List.of("getStatus", "setTransactionTimeout120", "begin", "setRollbackOnly", "rollback", "setTransactionTimeout0"), calls);
  }

  @Test void aFailureRollsBackAndARunningTransactionIsLeftAlone() throws Exception {
    List<String> calls = new ArrayList<>();
    UserTransactionInterceptor interceptor = new UserTransactionInterceptor(recorder(calls, Status.STATUS_NO_TRANSACTION));
    IllegalStateException failure = new IllegalStateException("business");
    // The body's exception is rethrown as the same instance, not wrapped.
    assertSame(failure, assertThrows(IllegalStateException.class,
            () -> interceptor.withUserTransaction(call(getClass().getMethod("plain"), () -> { throw failure; }))));
    // A failure marks the transaction rollback-only, but it is still ended by commit, followed by
    // the timeout reset.
    assertEquals(List.of("getStatus", "setTransactionTimeout0", "begin", "setRollbackOnly", "commit", "setTransactionTimeout0"), calls);

    calls.clear();
    new UserTransactionInterceptor(recorder(calls, Status.STATUS_ACTIVE)).withUserTransaction(call(getClass().getMethod("plain"), () -> null));
    // With a transaction already active, only the status is queried: no timeout, begin or end call
    // is made.
    assertEquals(List.of("getStatus"), calls);
  }
}
