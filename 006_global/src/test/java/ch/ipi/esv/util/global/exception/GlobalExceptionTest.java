/*
 * Covers three parts of the exception support. GlobalMessage detects which arguments are i18n
 * keys, renders itself from a ResourceBundle and lists the keys the bundle lacks. GlobalException
 * carries messages and a numbered GlobalCause around the root exception. ExceptionStrategies
 * builds a processor chain from the classes named in an ExceptionStrategy annotation.
 */
package ch.ipi.esv.util.global.exception;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.GlobalCause;
import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.global.GlobalMessage;

import java.util.Collections;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class GlobalExceptionTest {

  /**
   * An in-memory German bundle holding one message pattern and one field label.
   */
  static class Bundle extends ListResourceBundle {
    @Override protected Object[][] getContents() {
      return new Object[][] {{"ipi.msg.missing", "{0} fehlt in {1}"}, {"ipi.field.name", "der Name"}};
    }

    @Override public Locale getLocale() {
      return Locale.GERMAN;
    }
  }

  @Test void messagesRenderWithTheirI18NArguments() {
    GlobalMessage msg = new GlobalMessage("ipi.msg.missing", "ipi.field.name", "Formular");
    // Only the first argument is reported as an i18n key. The plain text "Formular" is not.
    assertArrayEquals(new int[] {0}, msg.getI18NKeyIndices());
    ResourceBundle bundle = new Bundle();
    // Trace: argument 0 resolves to "der Name" and is put into "{0} fehlt in {1}" with "Formular".
    // The result starts with a capital letter: "Der Name fehlt in Formular".
    assertEquals("Der Name fehlt in Formular", msg.toRenderedMessage(bundle));
    // A null argument yields no key index at all.
    assertArrayEquals(new int[0], new GlobalMessage("ipi.msg.missing", null, "Formular").getI18NKeyIndices());

    GlobalMessage unknown = new GlobalMessage("ipi.msg.unknown", "ipi.other.key");
    // The message key comes first, then the argument key, in that order.
    assertEquals(java.util.Arrays.asList("ipi.msg.unknown", "ipi.other.key"), unknown.getMissingI18NKeys(bundle));
    assertThrows(IllegalArgumentException.class, () -> new GlobalMessage(""));
  }

  @Test void exceptionsCarryTheirMessagesAndNumberedCause() {
    IllegalStateException root = new IllegalStateException("boom");
    // The number 42 ends up in the GlobalCause that wraps the root exception.
    GlobalException ex = new GlobalException("ipi.msg.failed", root, 42L);
    assertEquals("ipi.msg.failed", ex.getGlobalMessage().getI18NKey());
    GlobalCause cause = (GlobalCause) ex.getCause();
    assertEquals(42L, cause.getExceptionNumber());
    assertTrue(cause.getMessage().contains("exceptionNumber=42"));
    // The cause's message combines the exception number with the root's class name and message.
    assertTrue(cause.getMessage().contains("IllegalStateException: boom"));

    ex.addGlobalMessage(new GlobalMessage());
    // The message from the constructor plus the added one gives two.
    assertEquals(2, ex.getGlobalMessages().size());
    assertThrows(IllegalArgumentException.class, () -> ex.addGlobalMessage(null));
    // Null messages and an empty message list are both rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new GlobalException(Collections.<GlobalMessage>emptyList()));
  }

  public static class Hide implements ExceptionProcessor {
    @Override public Throwable apply(Throwable t, long id) {
      // Hide turns only an IllegalStateException into a GlobalException numbered with the given
      // id. For anything else it returns null.
      return t instanceof IllegalStateException ? new GlobalException("ipi.msg.hidden", t, id) : null;
    }
  }

  public static class Keep implements ExceptionProcessor {
    @Override public Throwable apply(Throwable t, long id) {
      return t;
    }
  }

  /**
   * The processors are listed as Keep, then Hide.
   */
  @ExceptionStrategy({Keep.class, Hide.class}) static class Guarded {}

  static class Plain {}

  @Test void strategiesChainTheirProcessors() {
    ExceptionProcessor processor = ExceptionStrategies.getExceptionProcessor(Guarded.class);
    Throwable hidden = processor.apply(new IllegalStateException(), 7L);
    assertEquals(7L, ((GlobalCause) hidden.getCause()).getExceptionNumber());
    // Trace: Keep passes each exception on, and Hide wraps the IllegalStateException with number
    // 7. For the IllegalArgumentException Hide returns null, and so does the chain.
    assertNull(processor.apply(new IllegalArgumentException(), 8L));
    // A class without an ExceptionStrategy annotation gets no processor, which is null.
    assertNull(ExceptionStrategies.getExceptionProcessor(Plain.class));
  }
}
