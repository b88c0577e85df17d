/*
 * Tests two kinds of interface proxies. A BusDrivenRequestor posts each call on a Greeter proxy to
 * an event bus as a ServiceRequest; the registered Server records the method name and delegates
 * the request to a LoudGreeter, whose result or declared exception returns to the caller.
 * MethodInvocations.emitter records a call instead of running it, so capture can read back the
 * method and arguments, and Fun.capture turns such a call into a function applied later to a real
 * Greeter.
 */
package ch.ipi.esv.util.type.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.event.bus.Bus;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.invoke.MethodInvocations;
import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.base.Function;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DelegatesTest {

  public interface Greeter {
    String greet(String name) throws IOException;

    int length(CharSequence s);
  }

  static class LoudGreeter implements Greeter {
    @Override public String greet(String name) throws IOException {
      if (name.isEmpty()) {
        throw new IOException("nobody");
      }
      return "HELLO " + name.toUpperCase();
    }

    @Override public int length(CharSequence s) {
      return s.length();
    }
  }

  public static class Server {
    final List<String> served = new ArrayList<>();

    @Subscribe public void serve(ServiceRequest req) throws TryAgainSolicitation {
      served.add(req.getMethod().getName());
      // delegate hands the requested call to the given implementation, and its result goes back
      // through the bus to the proxy's caller.
      req.delegate(new LoudGreeter());
    }
  }

  @Test void busDrivenRequestorPostsEachCallToTheBus() throws Exception {
    Bus bus = new Bus();
    Server server = new Server();
    bus.register(server);
    Greeter greeter = new Delegates.BusDrivenRequestor(bus).delegate(Greeter.class);

    assertEquals("HELLO ANN", greeter.greet("ann"));
    assertEquals(3, greeter.length("abc"));
    // getDelegateControl exposes a proxy's service interface; a plain LoudGreeter is no proxy and
    // is refused below.
    assertEquals(Greeter.class, Delegates.getDelegateControl(greeter).getService());
    // the service's declared exception reaches the caller
    assertThrows(IOException.class, () -> greeter.greet(""));
    // All three calls, the failing one included, reached the server in order.
    assertEquals(List.of("greet", "length", "greet"), server.served);
    assertThrows(IllegalArgumentException.class, () -> Delegates.getDelegateControl(new LoudGreeter()));
  }

  @Test void methodInvocationsCaptureAnEmittedCall() throws Exception {
    Greeter emitter = MethodInvocations.emitter(Greeter.class);
    // emitter.length runs no code of its own; capture reads back the method and the argument that
    // call recorded.
    Tuple2<Method, Object[]> call = MethodInvocations.capture(emitter.length("abcd"));
    assertEquals("length", call.getFirst().getName());
    assertEquals("abcd", call.getSecond()[0]);
    // the emitter returns the null value of the primitive return type
    assertEquals(0, emitter.length("x"));
    // This capture consumes the call recorded just above; a second capture with nothing recorded
    // is expected to fail with an AssertionError.
    MethodInvocations.capture(null);
    assertThrows(AssertionError.class, () -> MethodInvocations.capture(null));

    Function<Greeter, String> greet = Fun.capture(emitter.greet("bob"));
    // The captured greet("bob") is replayed on the LoudGreeter given to apply.
    assertEquals("HELLO BOB", greet.apply(new LoudGreeter()));
  }
}
