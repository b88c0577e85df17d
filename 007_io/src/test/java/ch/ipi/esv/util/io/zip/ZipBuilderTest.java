/*
 * Builds zip archives with ZipBuilder from a walked directory and from named byte sources, then
 * reads them back with ZipUnpacker, both as in-memory files and unpacked on disk. The second test
 * checks that unpacking refuses a plain text file, a missing file, and an entry whose path climbs
 * out of the target directory.
 */
package ch.ipi.esv.util.io.zip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.io.file.LoadedByteArrayFile;
import ch.ipi.esv.util.io.file.ZipUnpacker;

import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipBuilderTest {

	@TempDir
	Path tmp;

	@Test
	void builtArchiveUnpacksToTheSameFiles() throws IOException {
		Path src = Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(src.resolve("deep.txt"), "deep");
		Files.writeString(src.getParent().resolve("top.txt"), "top");

		ZipBuilder<ByteSource> builder = ZipBuilder.create(16).comment("test");
		// Entries are named relative to src, so they become top.txt and sub/deep.txt.
		Files.walkFileTree(src.getParent(), builder.asFileVisitor(false, src.getParent()));
		// The prefix applies to entries added after it, giving extra/a.txt.
		builder.prefix("extra/").addAll(Map.of("a.txt", ByteSource.wrap("äh".getBytes(UTF_8))));
		ByteSource zip = builder.build();

		Map<String, String> extracted = new TreeMap<>();
		for (LoadedByteArrayFile f : ZipUnpacker.extractFiles(new ZipInputStream(zip.openStream()))) {
			// getFileName gives the base name only, so sub/deep.txt is keyed as deep.txt.
			extracted.put(f.getFileName(), new String(f.getContent(), UTF_8));
		}
		assertEquals(Map.of("a.txt", "äh", "deep.txt", "deep", "top.txt", "top"), extracted);
		ByteSource withDirectory = ZipBuilder.create(16).add("dir/", ByteSource.empty()).add("dir/in.txt", ByteSource.wrap(new byte[] { 1 })).build();
		// The directory entry is skipped, leaving one file.
		assertEquals(1, ZipUnpacker.extractFiles(new ZipInputStream(withDirectory.openStream())).size());

		File archive = tmp.resolve("archive.zip").toFile();
		zip.copyTo(com.google.common.io.Files.asByteSink(archive));
		File target = ZipUnpacker.unpack(archive);
		// Without a target, the archive unpacks next to itself into a directory named after it
		// without .zip, keeping the nested paths.
		assertEquals(tmp.resolve("archive").toFile(), target);
		assertEquals("deep", Files.readString(target.toPath().resolve("sub/deep.txt")));
		assertEquals("äh", Files.readString(target.toPath().resolve("extra/a.txt")));
	}

	@Test
	void unpackRefusesWrongFilesAndEscapingEntries() throws IOException {
		File notZip = tmp.resolve("archive.txt").toFile();
		Files.writeString(notZip.toPath(), "plain");
		assertThrows(IllegalArgumentException.class, () -> ZipUnpacker.unpack(notZip));
		assertThrows(IllegalArgumentException.class, () -> ZipUnpacker.unpack(tmp.resolve("missing.zip").toFile()));

		File evil = tmp.resolve("evil.zip").toFile();
		// This builder writes straight to the file sink.
		ZipBuilder.create(com.google.common.io.Files.asByteSink(evil))
				.add("../escaped.txt", ByteSource.wrap(new byte[] { 1 })).build();
		Path target = Files.createDirectories(tmp.resolve("target"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> ZipUnpacker.unpack(evil, target.toFile()));
		assertTrue(e.getCause().getMessage().contains("outside of the target directory"));
		// ../escaped.txt would resolve to tmp/escaped.txt, and that file must not exist after the
		// refusal.
		assertTrue(Files.notExists(tmp.resolve("escaped.txt")));
	}
}
