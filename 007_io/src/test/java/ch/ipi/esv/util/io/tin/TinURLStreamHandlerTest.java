/*
 * Registers an in-memory tin as a "tin" URL root and reads its entries through URL connections,
 * then checks that opening fails with tin-specific exceptions once the path is missing or the tin
 * is unregistered. MapTin serves reads from a map and refuses every write operation.
 */
package ch.ipi.esv.util.io.tin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.FileWriteMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TinURLStreamHandlerTest {

	/** A read-only tin over a map, enough to be opened through URLs. */
	private static final class MapTin implements Tin {

		private final Map<String, ByteSource> content;

		MapTin(Map<String, ByteSource> content) {
			this.content = content;
		}

		@Override
		public String getName() {
			return "map";
		}

		@Override
		public Map<String, ByteSource> asMap() {
			return content;
		}

		@Override
		public Optional<ByteSource> get(String path) {
			// A missing key gives an absent Optional rather than null.
			return Optional.fromNullable(content.get(path));
		}

		@Override
		public Path createFile(String path, FileAttribute<?>... attributes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ByteSink createSink(String path, FileWriteMode... modes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ByteSource link(String name, ByteSource source) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ByteSource copy(String name, ByteSource source) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			// nothing held
		}
	}

	private static String read(URLConnection c) throws IOException {
		// Reads the whole stream and decodes it as UTF-8; try-with-resources closes the stream
		// afterwards.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	void tinContentIsReadThroughTinUrls() throws Exception {
		Tin tin = new MapTin(Map.of("a.txt", ByteSource.wrap("alpha".getBytes(UTF_8)),
				"dir/b.txt", ByteSource.wrap("bärli".getBytes(UTF_8))));
		// Registration returns the root URL, against which relative paths are resolved into the
		// tin.
		URL root = TinURLStreamHandler.registerTinAsURL(tin);
		try {
			assertEquals("tin", root.getProtocol());
			assertTrue(TinURLStreamHandler.findRegistered(root.toURI()).isPresent());

			URLConnection a = new URL(root, "a.txt").openConnection();
			assertEquals("alpha", read(a));
			// The same host with a doubled slash before the path still finds the entry dir/b.txt.
			URLConnection b = new URL(root, "//" + root.getHost() + "//dir/b.txt").openConnection();
			assertEquals("bärli", read(b));

			// A path the tin does not hold fails as soon as the connection is opened, not later on
			// read.
			assertThrows(TinPathNotFoundException.class, () -> new URL(root, "c.txt").openConnection());
		} finally {
			// Unregistering in finally keeps the registration, which is held behind static
			// methods, from outliving a failed assertion.
			TinURLStreamHandler.unregisterTin(root);
		}
		assertFalse(TinURLStreamHandler.findRegistered(root.toURI()).isPresent());
		assertThrows(TinNotRegisteredException.class, () -> new URL(root, "a.txt").openConnection());
	}
}
