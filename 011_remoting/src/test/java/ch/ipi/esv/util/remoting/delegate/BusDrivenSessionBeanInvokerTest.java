/*
 * Drives BusDrivenSessionBeanInvoker through a Bus. A BusDrivenRequestor proxy, or a test itself,
 * posts DelegateRequests, and the invoker serves those whose interface was named in its
 * constructor, fetching beans from a fake SessionBeanLookup. Stateless interfaces (Echo, Missing)
 * are looked up again for every request. The stateful Counter bean is kept between requests until
 * it is removed or fails as a used-up session. The lookup's counters show how often each kind was
 * fetched.
 */
package ch.ipi.esv.util.remoting.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.event.bus.Bus;
import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.remoting.lookup.SessionBeanLookup;
import ch.ipi.esv.util.type.delegate.Delegates.BusDrivenRequestor;
import ch.ipi.esv.util.type.delegate.Delegates.DelegateRequest;

import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.NoSuchEJBException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Service requests posted to a bus by a delegate proxy, served by session beans found through the lookup.
 */
class BusDrivenSessionBeanInvokerTest {
  public interface Echo {
    String echo(String text);
  }

  public interface Counter {
    int next();
  }

  public interface Missing {
    String missing();
  }

  /** a stateful bean: counts its calls, fails like a used-up EJB proxy once dead */
  static class CounterBean implements Counter {
    private int count;
    /**
     * When set, next() throws NoSuchEJBException, the failure on which the invoker drops the bean
     * and fetches a new one.
     */
    boolean dead;

    @Override
    public int next() {
      if (dead) {
        throw new NoSuchEJBException("session gone");
      }
      // Pre-increment, so a fresh bean answers 1 first; a 1 after earlier calls therefore shows
      // that a new bean is in use.
      return ++count;
    }
  }

  /** stands in for the remote lookup: hands out new beans and counts the lookups */
  static class Lookup implements SessionBeanLookup {
    final AtomicInteger statelessLookups = new AtomicInteger();
    final AtomicInteger statefulLookups = new AtomicInteger();
    /**
     * Copied into every new bean, so while set, each lookup yields a bean that fails at once.
     */
    boolean statefulDead;
    /**
     * The bean handed out most recently, so tests can kill it or compare it with what
     * removeStateful returns.
     */
    CounterBean last;

    @Override
    public <S> S stateless(final Class<S> businessInterface, final String appName, final String moduleName, final String beanName) {
      // These tests expect the invoker to use the one-argument lookups; a call through this form
      // would fail the request.
      throw new UnsupportedOperationException();
    }

    @Override
    public <S> S stateless(final Class<S> businessInterface) {
      statelessLookups.incrementAndGet();
      if (businessInterface == Echo.class) {
        // Echo answers with its input plus "!", so "a" gives "a!".
        return businessInterface.cast((Echo) text -> text + "!");
      }
      // Any other stateless interface, here Missing, fails to look up with a GlobalException.
      throw new GlobalException("not deployed: " + businessInterface.getSimpleName());
    }

    @Override
    public <S> S stateful(final Class<S> businessInterface, final String appName, final String moduleName, final String beanName) {
      throw new UnsupportedOperationException();
    }

    @Override
    public <S> S stateful(final Class<S> businessInterface) {
      statefulLookups.incrementAndGet();
      last = new CounterBean();
      last.dead = statefulDead;
      return businessInterface.cast(last);
    }
  }

  private Bus bus;
  private Lookup lookup;
  private BusDrivenSessionBeanInvoker invoker;
  private BusDrivenRequestor requestor;

  @BeforeEach
  void setUp() {
    bus = new Bus();
    lookup = new Lookup();
    // The first set lists stateless interfaces, the second stateful ones; Runnable is in neither.
    invoker = new BusDrivenSessionBeanInvoker(lookup, ImmutableSet.<Class<?>>of(Echo.class, Missing.class),
        ImmutableSet.<Class<?>>of(Counter.class));
    // Registering makes the bus hand posted requests to the invoker.
    bus.register(invoker);
    // Must come after registration, since the proxy's requests are posted to this bus.
    requestor = new BusDrivenRequestor(bus);
  }

  @Test
  void statelessPerRequestStatefulKept() {
    final Echo echo = requestor.delegate(Echo.class);
    assertEquals("a!", echo.echo("a"));
    assertEquals("b!", echo.echo("b"));
    // Two calls, two lookups: no stateless bean is reused.
    assertEquals(2, lookup.statelessLookups.get());

    final Counter counter = requestor.delegate(Counter.class);
    assertEquals(1, counter.next());
    assertEquals(2, counter.next());
    // Two calls, one lookup: the stateful bean is kept and its count goes on to 2.
    assertEquals(1, lookup.statefulLookups.get());

    final CounterBean first = lookup.last;
    // removeStateful hands back the bean it held; the next call then gets a new bean, so the count
    // restarts at 1 and lookups reach 2.
    assertSame(first, invoker.removeStateful(Counter.class));
    assertEquals(1, counter.next());
    assertEquals(2, lookup.statefulLookups.get());
  }

  @Test
  void usedUpStatefulBeanIsDismissedAndRetried() {
    final Counter counter = requestor.delegate(Counter.class);
    assertEquals(1, counter.next());
    lookup.last.dead = true;

    // The invoker catches the NoSuchEJBException, dismisses the dead bean and retries on a fresh
    // one, which answers 1.
    assertEquals(1, counter.next());
    assertEquals(2, lookup.statefulLookups.get());
  }

  @Test
  void givesUpAfterMaxRetries() throws Exception {
    lookup.statefulDead = true;
    // Posted directly without a proxy, so the outcome is read through get, which wraps a failure
    // in ExecutionException.
    final DelegateRequest req = new DelegateRequest(Counter.class, Counter.class.getMethod("next"), new Object[0]);
    bus.post(req);

    final ExecutionException ex = assertThrows(ExecutionException.class, req::get);
    assertInstanceOf(NoSuchEJBException.class, ex.getCause());
    // Every fresh bean is dead too, so the invoker stops after three lookups and fails with the
    // NoSuchEJBException, which carries one suppressed exception.
    assertEquals(3, lookup.statefulLookups.get());
    assertEquals(1, ex.getCause().getSuppressed().length);
  }

  @Test
  void failedLookupAndUnknownServices() throws Exception {
    final DelegateRequest missing = new DelegateRequest(Missing.class, Missing.class.getMethod("missing"), new Object[0]);
    bus.post(missing);
    final ExecutionException ex = assertThrows(ExecutionException.class, missing::get);
    // A failed lookup completes the request with the lookup's GlobalException.
    assertInstanceOf(GlobalException.class, ex.getCause());

    // neither stateless nor stateful: left for other subscribers
    final DelegateRequest other = new DelegateRequest(Runnable.class, Runnable.class.getMethod("run"), new Object[0]);
    bus.post(other);
    // An interface the invoker was not given is not completed and causes no lookup; the counts
    // stay at the single lookup for Missing and none for stateful.
    assertFalse(other.isDone());
    assertEquals(1, lookup.statelessLookups.get());
    assertEquals(0, lookup.statefulLookups.get());
  }
}
