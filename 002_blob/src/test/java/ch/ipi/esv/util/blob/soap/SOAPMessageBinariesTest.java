/*
 * Writes SOAP messages to a Binary together with the headers needed to read them, then parses them
 * back. A message with two attachments must come back multipart/related with body, content ids,
 * content types and bytes intact. A plain message must come back as text/xml with no attachments.
 * Reading without a Content-Type header is expected to fail.
 */
package ch.ipi.esv.util.blob.soap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.blob.Binary;
import ch.ipi.esv.util.type.tuple.Tuple2;

import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

/**
 * SOAP messages with attachments written to a Binary and read back.
 */
class SOAPMessageBinariesTest {

	/**
	 * Only the bytes and the declared content type matter; the content is not parsed.
	 */
	private static final byte[] PDF = "%PDF-1.4 not really".getBytes(UTF_8);

	/**
	 * Builds a body with one "order" element holding "42" and optionally two attachments with
	 * content ids; saveChanges updates the MIME headers, including the content type, before the
	 * message is written.
	 */
	private static SOAPMessage message(boolean attachments) throws Exception {
		final SOAPMessage m = MessageFactory.newInstance().createMessage();
		m.getSOAPBody().addChildElement("order", "o", "urn:orders").addTextNode("42");
		if (attachments) {
			final AttachmentPart text = m.createAttachmentPart("hello attachment", "text/plain");
			text.setContentId("<text>");
			m.addAttachmentPart(text);
			final AttachmentPart pdf = m.createAttachmentPart();
			pdf.setRawContentBytes(PDF, 0, PDF.length, "application/pdf");
			pdf.setContentId("<pdf>");
			m.addAttachmentPart(pdf);
		}
		m.saveChanges();
		return m;
	}

	@Test
	void messagesWithAndWithoutAttachmentsRoundTrip() throws Exception {
		// The returned map carries the Content-Type that read needs to split the Binary again;
		// with attachments it is multipart/related.
		final Tuple2<Binary, Map<String, String>> out = SOAPMessageBinaries.writeAndHeaders(64, message(true));
		assertTrue(out.getSecond().get("Content-Type").startsWith("multipart/related"));
		final SOAPMessage read = SOAPMessageBinaries.read(out.getSecond(), out.getFirst());
		// The body element is found by namespace and local name, so the prefix used when writing
		// does not matter.
		assertEquals("42", read.getSOAPBody().getElementsByTagNameNS("urn:orders", "order").item(0).getTextContent());
		assertEquals(2, read.countAttachments());
		// Attachments are expected back in the order they were added.
		final Iterator<?> it = read.getAttachments();
		final AttachmentPart text = (AttachmentPart) it.next();
		assertEquals("<text>", text.getContentId());
		assertEquals("hello attachment", new String(text.getRawContentBytes(), UTF_8));
		final AttachmentPart pdf = (AttachmentPart) it.next();
		assertEquals("application/pdf", pdf.getContentType());
		assertArrayEquals(PDF, pdf.getRawContentBytes());

		final Tuple2<Binary, Map<String, String>> plain = SOAPMessageBinaries.writeAndHeaders(1 << 16, message(false));
		// Without attachments the message is written as a single text/xml part.
		assertTrue(plain.getSecond().get("Content-Type").startsWith("text/xml"));
		final SOAPMessage plainRead = SOAPMessageBinaries.read(plain.getSecond(), plain.getFirst());
		assertEquals(0, plainRead.countAttachments());
		assertEquals("42", plainRead.getSOAPBody().getTextContent().trim());
	}

	@Test
	void messageWithoutContentTypeIsRefused() throws Exception {
		final Binary body = SOAPMessageBinaries.writeAndHeaders(1 << 16, message(true)).getFirst();
		// The body alone cannot be parsed when the headers lack a Content-Type.
		assertThrows(RuntimeException.class, () -> SOAPMessageBinaries.read(Map.of("X-Other", "1"), body));
	}
}
