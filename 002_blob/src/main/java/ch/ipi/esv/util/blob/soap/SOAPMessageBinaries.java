/*
 * Converts a SOAPMessage into a Binary body plus a flat header map, and back again.
 * writeAndHeaders streams the message into a Binary through Binaries.capture with the given memory
 * threshold, then pairs it with the message's MIME headers. read turns such a map back into
 * MimeHeaders and parses the body. Checked SOAP and IO failures come out as unchecked exceptions
 * through Throwables.propagate.
 */
package ch.ipi.esv.util.blob.soap;

import ch.ipi.esv.util.blob.Binaries;
import ch.ipi.esv.util.blob.Binary;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.bridge.function.Consu;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.Validate;

public class SOAPMessageBinaries {

  private SOAPMessageBinaries() {
  }

  @Nonnull
  public static Tuple2<Binary, Map<String, String>> writeAndHeaders(int memoryThresholdBytes,
                                                                    final SOAPMessage m) {
    // The capture runs before the return statement reads the headers, so any header changes made
    // while writing are included in the map.
    Binary body = Binaries.capture(memoryThresholdBytes, new Consu<OutputStream>() {
      @Override
      public void accept(OutputStream out) {
        try {
          m.writeTo(out);
        } catch(SOAPException | IOException e) {
          Throwables.propagate(e);
        }
      }
    });
    return Tuples.pair(body, toMap(m.getMimeHeaders()));
  }

  @Nonnull
  public static SOAPMessage read(Map<String, ?> headers, Binary body) {
    return read(fromMap(headers), body);
  }
  @Nonnull
  public static SOAPMessage read(MimeHeaders headers, Binary body) {
    try {
      // A "Dynamic Protocol" factory picks SOAP 1.1 or 1.2 from the Content-Type header, so the
      // headers must carry that value.
      return decodeSOAP(MessageFactory.newInstance("Dynamic Protocol"), headers, body);
    } catch(IOException | SOAPException e) {
      throw Throwables.propagate(e);
    }
  }

  @Nonnull
  private static SOAPMessage decodeSOAP(MessageFactory factory, MimeHeaders headers,
                                        Binary body) throws IOException, SOAPException {
    // Try-with-resources closes the stream on return or failure, so the attachment loop below has
    // to finish before that.
    try(InputStream in = body.toByteSource().openBufferedStream()) {
      SOAPMessage msg = factory.createMessage(headers, in);
      // walk all attachments so they are read while the stream is still open
      Iterator<AttachmentPart> it = Casting.cast(msg.getAttachments());
      while(it.hasNext()) {
        // A null attachment throws NullPointerException here.
        Validate.notNull(it.next());
      }
      return msg;
    }
  }

  @Nonnull
  private static Map<String, String> toMap(MimeHeaders headers) {
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    if(headers != null) {
      Iterator<MimeHeader> it = Casting.cast(headers.getAllHeaders());
      while(it.hasNext()) {
        MimeHeader h = it.next();
        // A repeated header name makes build() throw IllegalArgumentException, because
        // ImmutableMap rejects duplicate keys.
        b.put(h.getName(), h.getValue());
      }
    }
    return b.build();
  }
  @Nonnull
  private static MimeHeaders fromMap(Map<String, ?> headers) {
    MimeHeaders h = new MimeHeaders();
    for(Map.Entry<String, ?> prop : headers.entrySet()) {
      String k = prop.getKey();
      Object v = prop.getValue();
      // Null values are dropped, and other values become header text via toString, so an Integer
      // 42 gives "42".
      if(v != null) h.addHeader(k, v.toString());
    }
    return h;
  }
}
