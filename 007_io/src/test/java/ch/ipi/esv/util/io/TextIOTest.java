/*
 * Checks the character helpers: joining char sequences and readables, decoding byte streams with a
 * named charset, writing and appending UTF-8 files, strict encoders and decoders that throw rather
 * than replace, and per-thread rebinding of the console streams.
 */
package ch.ipi.esv.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.tuple.Tuple3;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextIOTest {

	@Test
	void readersAndStreams() throws IOException {
		// The empty middle part adds nothing, and the non-ASCII é survives the join.
		assertEquals("abcdé", CharacterIOUtil.toStringNonnull(CharacterIOUtil.concat(List.of("ab", "", "cdé"))));
		assertEquals("xyz", CharacterIOUtil.toString(CharacterIOUtil.concatReadables(
				List.of(new StringReader("x"), CharBuffer.wrap("yz")))));
		// toString passes null through as null.
		assertNull(CharacterIOUtil.toString(null));

		assertEquals("grüezi", CharacterIOUtil.toString(CharacterIOUtil.asUTF8InputStream("grüezi"), "UTF-8"));
		// Latin-1 bytes decoded as ISO-8859-1 give the text back unchanged.
		assertEquals("grüezi", CharacterIOUtil.toString(CharacterIOUtil.asISO8859InputStream("grüezi"), "ISO-8859-1"));
		// Latin-1 bytes read as UTF-8: the strict decoder refuses them
		assertThrows(MalformedInputException.class,
				() -> CharacterIOUtil.toString(CharacterIOUtil.asISO8859InputStream("grüezi"), "UTF-8"));
	}

	@Test
	void filesAndEncoders(@TempDir Path tmp) throws IOException {
		File f = tmp.resolve("text.txt").toFile();
		CharacterIOUtil.writeUTF8File(f, "Zürich\n");
		// The true flag appends, so Genève follows the first line instead of replacing it.
		try (Writer w = EncodingUtil.getUTF8Writer(f, true)) {
			w.write("Genève");
		}
		assertEquals("Zürich\nGenève", CharacterIOUtil.toString(f, EncodingUtil.createStrictUTF8Decoder()));

		// € has no ISO-8859-1 form and a lone high surrogate is malformed, so each strict encoder
		// throws instead of substituting a character.
		assertThrows(CharacterCodingException.class,
				() -> EncodingUtil.createStrictEncoder(EncodingUtil.ISO8859_1).encode(CharBuffer.wrap("€")));
		assertThrows(CharacterCodingException.class,
				() -> EncodingUtil.createStrictUTF8Encoder().encode(CharBuffer.wrap("\uD800")));
	}

	@Test
	void consoleStreamsFollowThreadBindings() throws Exception {
		// The three arguments take the place of stdin, stdout and stderr while the lambda runs;
		// the tuple returns the two output targets and the lambda's result.
		Tuple3<StringWriter, StringBuilder, String> r = ConsoleUtil.withThreadBindings(
				new ByteArrayInputStream("typed".getBytes(EncodingUtil.UTF8)), new StringWriter(), new StringBuilder(),
				() -> {
					ConsoleUtil.consoleOrStdOut().append("to out").flush();
					ConsoleUtil.stdErr().append("to err").flush();
					return new String(ConsoleUtil.stdIn().readAllBytes(), EncodingUtil.UTF8);
				});
		assertEquals("to out", r.getFirst().toString());
		assertEquals("to err", r.getSecond().toString());
		assertEquals("typed", r.getThird());
		// Once the call returns, stdIn is System.in again.
		assertSame(System.in, ConsoleUtil.stdIn(), "bindings end with the call");
	}
}
