/*
 * Marshals and unmarshals a record whose fields each go through an XML adapter, and checks the
 * text each adapter writes and the value it reads back. It also checks that values the adapters
 * cannot parse become null under the default handler but fail under a strict one.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.blob.Binaries;
import ch.ipi.esv.util.blob.Binary;
import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.xml.DynamicDocumentTypes;
import ch.ipi.esv.util.xml.SchemaLanguage;
import ch.ipi.esv.util.xml.bind.BindingType;
import ch.ipi.esv.util.xml.bind.Bindings;
import ch.ipi.esv.util.xml.bind.DynamicBindings;
import ch.ipi.esv.util.xml.bind.IPIValidationEventHandler;

import com.google.common.collect.ImmutableMap;

import java.sql.Date;

import javax.xml.bind.UnmarshalException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.ReadableInstant;
import org.junit.jupiter.api.Test;

/**
 * The XML adapters at work in JAXB marshalling and unmarshalling.
 */
class AdaptersTest {
  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Record {
    @XmlJavaTypeAdapter(BinaryAdapter.class)
    Binary data;
    @XmlJavaTypeAdapter(DoubleAdapter.class)
    Double ratio;
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    Integer count;
    @XmlJavaTypeAdapter(LongOrDoubleAdapter.class)
    Number whole;
    @XmlJavaTypeAdapter(LongOrDoubleAdapter.class)
    Number part;
    @XmlJavaTypeAdapter(JodaDateAdapter.class)
    ReadableInstant day;
    @XmlJavaTypeAdapter(JodaDateTimeAdapter.class)
    ReadableInstant at;
    @XmlJavaTypeAdapter(SqlDateAdapter.class)
    Date booked;
  }

  /**
   * The document type is given a schema of null, and every marshal and unmarshal call in this
   * class passes false, so no schema validation takes part.
   */
  private static final BindingType RECORD = DynamicBindings.annotated(Record.class)
      .documentType(DynamicDocumentTypes.named("record", "Record").schema(SchemaLanguage.XML_SCHEMA, null).build()).build();

  @Test
  void roundTrips() throws Exception {
    Record r = new Record();
    // The bytes 1, 2 and 250 are written as base64 text, and the test expects "AQL6".
    r.data = Binaries.of((byte) 1, (byte) 2, (byte) 250);
    r.ratio = 0.25;
    r.count = 7;
    r.whole = 12L;
    r.part = 2.5;
    // The date adapter writes only the date, so 13:30 is dropped and the value comes back as
    // midnight UTC on 2024-02-29.
    r.day = new DateTime(2024, 2, 29, 13, 30, DateTimeZone.UTC);
    // The date-time adapter writes an ISO instant in UTC with milliseconds: 1700000000123 becomes
    // 2023-11-14T22:13:20.123Z.
    r.at = new Instant(1700000000123L);
    r.booked = Date.valueOf("2024-03-01");
    String xml = Bindings.marshalToString(RECORD, r, false);
    assertTrue(xml.contains("<data>AQL6</data>") && xml.contains("<day>2024-02-29</day>") && xml.contains("<at>2023-11-14T22:13:20.123Z</at>"), xml);

    Record back = (Record) Bindings.unmarshalString(RECORD, xml, false);
    assertTrue(Binaries.equals(r.data, back.data));
    assertEquals(0.25, back.ratio);
    assertEquals(7, back.count);
    // The same adapter returns 12L as a Long and 2.5 as a Double, choosing the type by the text it
    // reads.
    assertEquals(12L, back.whole);
    assertEquals(2.5, back.part);
    assertEquals(new Instant("2024-02-29T00:00:00Z"), back.day);
    assertEquals(r.at, back.at);
    assertEquals(r.booked, back.booked);
  }

  @Test
  void rejectsBadValues() throws Exception {
    // Under the default handler, unparsable numbers leave their fields null instead of failing the
    // call.
    Record empty = (Record) Bindings.unmarshalString(RECORD, "<record><count>seven</count><whole>1.2.3</whole></record>", false);
    assertNull(empty.count);
    assertNull(empty.whole);

    IPIValidationEventHandler strict = new IPIValidationEventHandler();
    strict.setOnlyFailFatal(false);
    UnmarshalException e = assertThrows(UnmarshalException.class, () -> ThreadBindings.withBindings(
        ImmutableMap.of(Bindings.KEY_VALIDATION_HANDLER, strict),
        () -> Bindings.unmarshalString(RECORD, "<record><booked>1.3.2024</booked></record>", false)));
    // Under the strict handler, a date in a form the SQL date adapter cannot read fails with an
    // ERROR severity.
    assertTrue(e.getMessage().contains("[severity: ERROR"), e.getMessage());
  }
}
