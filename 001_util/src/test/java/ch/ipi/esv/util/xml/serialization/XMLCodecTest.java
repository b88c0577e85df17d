/*
 * Checks that XMLCodec turns a map of beans into XML and back to an equal map. It also checks how
 * encoding, decoding and empty input fail.
 */
package ch.ipi.esv.util.xml.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Beans to XML and back with {@link XMLCodec}.
 */
class XMLCodecTest {
  /** A bean without a default constructor, unknown to the persistence delegates. */
  public static class Fixed {
    private final int value;

    public Fixed(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  @Test
  void encodesAndDecodes() {
    Map<String, Object> bean = new LinkedHashMap<>();
    bean.put("at", new Timestamp(1234567L));
    bean.put("day", Date.valueOf("2020-02-29"));
    bean.put("amount", new BigDecimal("12.50"));
    bean.put("list", new ArrayList<>(List.of("a", 1)));
    String xml = XMLCodec.encode(bean);
    // The BigDecimal is written as its string form, so the scale in "12.50" is kept and the
    // decoded value compares equal.
    assertTrue(xml.contains("<string>12.50</string>"), xml);
    assertEquals(bean, XMLCodec.decode(xml));
  }

  @Test
  void reportsFaults() {
    // Empty input decodes to null rather than throwing.
    assertNull(XMLCodec.decode(""));
    RuntimeException encode = assertThrows(RuntimeException.class, () -> XMLCodec.encode(new Fixed(1)));
    // Encode and decode failures are wrapped in RuntimeExceptions with fixed message prefixes;
    // here the cause is a class that does not exist.
    assertTrue(encode.getMessage().startsWith("Couldn't encode bean to XML"), encode.getMessage());
    RuntimeException decode = assertThrows(RuntimeException.class,
        () -> XMLCodec.decode("<java><object class=\"no.such.Bean\"/></java>"));
    assertTrue(decode.getMessage().startsWith("Couldn't decode XML to bean"), decode.getMessage());
  }
}
