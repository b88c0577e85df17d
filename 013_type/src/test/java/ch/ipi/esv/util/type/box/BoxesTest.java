/*
 * Checks Boxes in four areas: unwrapping values and causes, a lazy box that serializes as its
 * computed value, an Exchange that matches deliveries to boxes by key, and a box that a
 * TransactionCompletionGuard keeps closed until its transaction completes.
 */
package ch.ipi.esv.util.type.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.box.delivery.DeliveryBox;
import ch.ipi.esv.util.type.box.delivery.Exchange;
import ch.ipi.esv.util.type.box.guard.TransactionCompletionGuard;

import com.google.common.collect.ComputationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.Status;

import org.junit.jupiter.api.Test;

class BoxesTest {

  @Test void unboxGivesValuesAndRethrowsCauses() throws Exception {
    assertEquals("v", Boxes.unbox(Boxes.wrapValue("v")));
    assertEquals(6, Boxes.unbox(Boxes.submit(() -> 2 * 3)));
    // An unchecked cause is rethrown as it is, while a checked one such as IOException comes out
    // wrapped in ComputationException.
    assertThrows(IllegalStateException.class, () -> Boxes.unbox(Boxes.wrapException(new IllegalStateException())));
    assertThrows(ComputationException.class, () -> Boxes.unbox(Boxes.wrapException(new IOException())));
    assertThrows(NullPointerException.class, () -> Boxes.unboxNotNull(Boxes.wrapValue(null)));

    AtomicInteger calls = new AtomicInteger();
    Box<Integer> delayed = Boxes.delay(calls::incrementAndGet);
    // The supplier runs on the first unbox and returns 1.
    assertEquals(1, Boxes.unbox(delayed));
    Object copy = new ObjectInputStream(new ByteArrayInputStream(serialize(delayed))).readObject();
    // The copy is a ValueBox that holds the computed 1, not the supplier, so it still gives 1.
    assertEquals(1, Boxes.unbox(assertInstanceOf(ValueBox.class, copy)));
  }

  @Test void exchangeDeliversOnceToTheWaitingBox() throws Exception {
    Exchange<String, Integer> exchange = new Exchange<>();
    // The box is taken before delivery, and a later delivery under the same key completes it.
    Box<Integer> waiting = exchange.peekBox("a");
    exchange.getDelivery("a").deliverValue(42);
    // "b" gets its delivery without any box having been taken first.
    exchange.getDelivery("b").deliverException(new IOException("lost"));
    assertEquals(42, waiting.get());
    // get behaves like Future.get: the delivered exception arrives as the cause of an
    // ExecutionException.
    assertInstanceOf(IOException.class, assertThrows(ExecutionException.class, () -> exchange.popBox("b").get()).getCause());
    assertSame(waiting, exchange.popBox("a"));
    // A box accepts only one delivery.
    assertThrows(IllegalStateException.class, () -> ((DeliveryBox<Integer>) waiting).deliverValue(1));
    // A box without a delivery refuses to be serialized.
    assertThrows(IllegalStateException.class, () -> serialize(Boxes.forDelivery()));
  }

  @Test void guardBlocksUntilTheTransactionCompleted() throws Exception {
    TransactionCompletionGuard guard = new TransactionCompletionGuard();
    DeliveryBox<String> box = Boxes.forDeliveryWithGuard(guard);
    box.deliverValue("x");
    // The value is already delivered, yet get fails until the guard sees the transaction complete.
    assertThrows(IllegalStateException.class, box::get);
    guard.afterCompletion(Status.STATUS_COMMITTED);
    assertEquals("x", box.get());
  }

  private static byte[] serialize(Object o) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream flushes it before the bytes are read.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return bytes.toByteArray();
  }
}
