/*
 * Marshals and unmarshals a small JAXB class through bindings tied to a document type whose schema
 * the test writes. A validation event handler, bound to the thread for the duration of a call,
 * decides whether errors that are not fatal fail the call. Lists and maps are wrapped by
 * SimpleBinding, and their element types survive the round trip.
 */
package ch.ipi.esv.util.xml.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.xml.DocumentType;
import ch.ipi.esv.util.xml.DynamicDocumentTypes;
import ch.ipi.esv.util.xml.SchemaLanguage;
import ch.ipi.esv.util.xml.XMLDocument;
import ch.ipi.esv.util.xml.XSLTHelper;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.MarshalException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JAXB marshalling and unmarshalling through {@link Bindings}, validated against a schema the test writes.
 */
class BindingsTest {
  /**
   * Field access with propOrder writes to before n, the order the written schema's sequence
   * requires.
   */
  @XmlRootElement(name = "note")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(propOrder = {"to", "n"})
  public static class Note {
    String to;
    int n;

    // The no-argument constructor is there for JAXB, which creates the object before filling its
    // fields.
    Note() {
    }

    Note(String to, int n) {
      this.to = to;
      this.n = n;
    }
  }

  @TempDir
  Path dir;
  private DocumentType type;
  private BindingType binding;

  @BeforeEach
  void writeSchema() throws Exception {
    File xsd = Files.writeString(dir.resolve("note.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='note'><xs:complexType><xs:sequence><xs:element name='to' type='xs:string'/>"
        + "<xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType></xs:element></xs:schema>").toFile();
    type = DynamicDocumentTypes.named("note", "Note").rootElementName("note").systemID(xsd.toURI().toString())
        .schema(SchemaLanguage.XML_SCHEMA, xsd).build();
    binding = DynamicBindings.annotated(Note.class).documentType(type).build();
  }

  private String note(String n) {
    return "<note xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
        + type.getSystemID() + "'><to>Ann</to><n>" + n + "</n></note>";
  }

  /**
   * Switching the handler off the fatal-only mode makes plain errors fail too. The handler is
   * bound to the thread only while the work runs.
   */
  private static <V> V strictly(IPIValidationEventHandler handler, Callable<V> work) throws Exception {
    handler.setOnlyFailFatal(false);
    return ThreadBindings.withBindings(ImmutableMap.of(Bindings.KEY_VALIDATION_HANDLER, handler), work);
  }

  @Test
  void marshalsAndUnmarshals() throws Exception {
    XMLDocument doc = Bindings.marshalToXMLDocument(binding, new Note("Ann", 3));
    // The marshalled document names its schema by the type's system ID.
    assertTrue(doc.toString().contains("xsi:noNamespaceSchemaLocation=\"" + type.getSystemID() + "\""), doc.toString());
    Note back = (Note) Bindings.unmarshalXMLDocument(doc);
    assertEquals("Ann 3", back.to + " " + back.n);

    StringWriter out = new StringWriter();
    // marshalToSource yields a Source that the identity transformation can copy straight into a
    // writer.
    XSLTHelper.transform(XSLTHelper.getIdentityTransformation(), ImmutableMap.of(), ImmutableMap.of(OutputKeys.OMIT_XML_DECLARATION, "yes"),
        Bindings.marshalToSource(binding, new Note("Bob", 4)), new StreamResult(out), null);
    assertTrue(out.toString().contains("<to>Bob</to>"), out.toString());

    // a context from a package list (jaxb.index beside this class)
    BindingType generated = Bindings.createBinding(type, getClass().getPackageName(), Note.class.getName());
    // The context is built once and then reused, so two calls return the same instance.
    assertSame(generated.getJAXBContext(), generated.getJAXBContext());
    assertEquals(7, ((Note) Bindings.unmarshalString(generated, note("7"))).n);
    // A package with no bindings fails with a RuntimeException.
    assertThrows(RuntimeException.class, () -> Bindings.createBinding(type, "no.such.bindings", null).getJAXBContext());
  }

  @Test
  void collectsValidationEvents() throws Exception {
    // Text that is not well formed fails even when validation is off.
    assertThrows(UnmarshalException.class, () -> Bindings.unmarshalString(binding, "<note><to>Ann</note>", false));
    assertThrows(UnmarshalException.class, () -> Bindings.unmarshalString(binding, note("three")));
    // unvalidated, a bad number is an error, not fatal: tolerated by default, failing where errors count
    Note lenient = (Note) Bindings.unmarshalString(binding, note("three"), false);
    // The unparsable n is left at the int default 0.
    assertEquals("Ann 0", lenient.to + " " + lenient.n);
    IPIValidationEventHandler handler = new IPIValidationEventHandler();
    UnmarshalException invalid = assertThrows(UnmarshalException.class,
        () -> strictly(handler, () -> Bindings.unmarshalString(binding, note("three"), false)));
    // The message carries the severity and the offending text "three".
    assertTrue(invalid.getMessage().contains("(ERROR, Not a number: three [severity: ERROR"), invalid.getMessage());
    // The handler keeps the failure message after the call has failed.
    assertTrue(handler.getFailureMessage().isPresent());

    MarshalException missing = assertThrows(MarshalException.class,
        () -> strictly(new IPIValidationEventHandler(), () -> Bindings.marshalToString(binding, new Note(null, 1))));
    assertTrue(missing.getMessage().contains("'n'"), missing.getMessage());
    String unchecked = strictly(new IPIValidationEventHandler(), () -> Bindings.marshalToString(binding, new Note(null, 1), false));
    // Without validation the same object marshals: n is written and to is left out.
    assertTrue(unchecked.contains("<n>1</n>") && !unchecked.contains("<to>"), unchecked);
  }

  @Test
  void wrapsListsAndMaps() throws Exception {
    SimpleBinding.Sequence list = SimpleBinding.wrap(List.of("a", 2));
    // Wrapping a value that is already a Sequence returns it unchanged.
    assertSame(list, SimpleBinding.wrap(list));
    String xml = Bindings.marshalToString(SimpleBinding.INSTANCE, list);
    // The mixed list comes back equal, so the String and Integer element types are kept.
    assertEquals(List.of("a", 2), Bindings.unmarshalString(SimpleBinding.INSTANCE, xml, false));

    Map<String, Object> map = ImmutableMap.of("k", 1L, "l", "v");
    Object back = Bindings.unmarshalString(SimpleBinding.INSTANCE, Bindings.marshalToString(SimpleBinding.INSTANCE, SimpleBinding.wrap(map)), false);
    // Equality with the original map shows that the Long 1L comes back as a Long and not as
    // another number type.
    assertEquals(map, back);
  }
}
