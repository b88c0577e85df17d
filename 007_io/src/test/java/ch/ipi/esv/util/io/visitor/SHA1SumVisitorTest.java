/*
 * Walks a small directory with SHA1SumVisitor, adds one in-memory source, and parses the written
 * checksum text back into path and digest pairs.
 */
package ch.ipi.esv.util.io.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SHA1SumVisitorTest {

	/**
	 * SHA-1 of the three bytes abc, which both abc.txt and memory/abc contain.
	 */
	private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

	/**
	 * SHA-1 of empty input, expected for empty.txt.
	 */
	private static final String SHA1_EMPTY = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

	@Test
	void writesAndParsesChecksumLines(@TempDir Path tmp) throws IOException {
		Files.writeString(Files.createDirectories(tmp.resolve("sub")).resolve("abc.txt"), "abc");
		Files.writeString(tmp.resolve("empty.txt"), "");

		SHA1SumVisitor<StringBuilder> visitor = SHA1SumVisitor.create(new StringBuilder());
		// Paths are written relative to tmp, as sub/abc.txt shows.
		visitor.setStripPrefix(tmp);
		Files.walkFileTree(tmp, visitor);
		visitor.add("memory/abc", ByteSource.wrap("abc".getBytes(StandardCharsets.US_ASCII)));

		String text = visitor.getTarget().toString();
		// Two walked files plus one added source give three lines.
		assertEquals(3, text.split("\n").length);
		assertEquals(SHA1_ABC + " *sub/abc.txt", text.lines().filter(l -> l.endsWith("abc.txt")).findFirst().get());

		Map<String, String> parsed = new TreeMap<>();
		// Each tuple holds the digest first and the path second; the trailing line that is not a
		// checksum line is skipped, so exactly three entries result.
		for (Tuple2<String, String> t : SHA1SumVisitor.parse(CharSource.wrap(text + "not a checksum line\n"))) {
			parsed.put(t.getSecond(), t.getFirst());
		}
		assertEquals(Map.of("sub/abc.txt", SHA1_ABC, "empty.txt", SHA1_EMPTY, "memory/abc", SHA1_ABC), parsed);
	}
}
