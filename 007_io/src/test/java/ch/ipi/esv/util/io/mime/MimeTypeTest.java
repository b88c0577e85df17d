/*
 * Looks up MimeType constants from file and path extensions and from MIME type strings.
 */
package ch.ipi.esv.util.io.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MimeTypeTest {

	@Test
	void findsTypesByExtensionAndByValue() {
		assertEquals(MimeType.JPEG, MimeType.toEnum(new File("photos/holiday.jpeg")));
		assertEquals(MimeType.TIFF, MimeType.toEnum(Paths.get("scan.tif")));
		// Extension matching ignores case, and only the last extension counts.
		assertEquals(MimeType.TIFF, MimeType.toEnum(Paths.get("SCAN.TIF")));
		assertEquals(MimeType.XML_SCHEMA, MimeType.toEnum(new File("types.v2.xsd")));
		assertEquals(MimeType.ZIP, MimeType.toEnum(new File("archive.zip")));
		assertNull(MimeType.toEnum(new File("README")));
		assertNull(MimeType.toEnum(new File("data.unknownext")));
		// The root path has no file name, so it maps to null like a name without an extension.
		assertNull(MimeType.toEnum(Paths.get("/")));

		assertEquals(MimeType.PDF, MimeType.toEnum("application/pdf"));
		assertEquals(MimeType.TXT, MimeType.toEnum("text/plain"));
		assertNull(MimeType.toEnum((String) null));
		// Lookup by value gives null for null but throws for an unknown type, unlike the extension
		// lookup.
		assertThrows(IllegalArgumentException.class, () -> MimeType.toEnum("text/unknown"));
	}
}
