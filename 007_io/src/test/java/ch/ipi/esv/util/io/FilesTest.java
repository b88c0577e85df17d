/*
 * Covers temporary-file creation, a generator of timestamped file names inside a directory, and
 * object serialization to and from files, all inside one temporary directory that the finally
 * block removes.
 */
package ch.ipi.esv.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class FilesTest {

	@Test
	void tempFilesAndGeneratedNamesAndSerialization() throws IOException, ClassNotFoundException {
		Path dir = TempFiles.createTempDirectory("io-test");
		try {
			assertTrue(dir.startsWith(TempFiles.getTempDirectory()));
			Path tmp = TempFiles.createTempFile("x", ".tmp");
			assertEquals(TempFiles.getTempDirectory(), tmp.getParent());
			Files.delete(tmp);

			Iterator<File> names = FilenameGenerators.timestampedFilesGenerator(dir.toFile(), "perf", ".trails");
			File a = names.next();
			File b = names.next();
			// Two names drawn in a row must differ and both files must exist, so the generator
			// creates each file it hands out.
			assertNotEquals(a, b, "an existing name is skipped");
			assertTrue(a.isFile() && b.isFile());
			assertTrue(a.getName().matches("perf_\\d+\\.trails"), a.getName());
			assertThrows(UnsupportedOperationException.class, names::remove);

			ArrayList<Object> data = new ArrayList<>(List.of("x", 1, LocalDate.of(2020, 2, 29)));
			// All three elements are serializable, so the list round-trips to an equal list.
			SerializationUtil.serializeObjectToFile(a, data);
			assertEquals(data, SerializationUtil.deserializeObjectFromFile(a));
			Files.writeString(b.toPath(), "not serialized");
			// A file of plain text lacks the object stream header, so reading it fails with
			// StreamCorruptedException.
			assertThrows(StreamCorruptedException.class, () -> SerializationUtil.deserializeObjectFromFile(b));
		} finally {
			// The directory comes from TempFiles rather than JUnit, so it is removed here by hand,
			// even when an assertion fails.
			FileUtils.deleteDirectory(dir.toFile());
		}
	}
}
