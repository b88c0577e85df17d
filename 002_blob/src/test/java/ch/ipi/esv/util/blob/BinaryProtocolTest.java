/*
 * Checks that registering a Binary gives it a "binary:" URL named by its SHA-1 digest, that the
 * URL streams the bytes back until the Binary is unregistered, and that other schemes are refused.
 * A second test packs a class file into a jar held in a Binary and loads it through a
 * BinariesClassLoader. It then checks that closing the loader leaves no registered URL for the jar
 * and no "bcl_" files in the temp directory.
 */
package ch.ipi.esv.util.blob;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.io.TempFiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * {@code binary:} URLs and a class loader over jars held in Binaries.
 */
class BinaryProtocolTest {

	/** Loaded again, from a jar in a Binary. */
	public static class Greeter implements Supplier<String> {
		@Override
		public String get() {
			// The returned text names the class of the loader that defined this class, so a copy
			// loaded from the jar can be told apart from the one loaded with the test.
			return "hello from " + getClass().getClassLoader().getClass().getSimpleName();
		}
	}

	@Test
	void registeredBinaryIsReadThroughItsUrl() throws IOException {
		final Binary b = Binaries.encodeUTF8("binary url");
		final URL url = BinaryProtocol.register(b);
		// The URL is derived from the content digest, so equal content registered twice gives the
		// same URL, and locate still returns the instance registered first.
		assertEquals("binary:" + b.getDigest(DigestUtil.Algorithm.SHA1), url.toExternalForm());
		assertEquals(url.toExternalForm(), BinaryProtocol.register(Binaries.encodeUTF8("binary url")).toExternalForm());
		assertSame(b, BinaryProtocol.locate(BinaryProtocol.create(url.toExternalForm())).get());

		final URLConnection c = url.openConnection();
		// "binary url" is 10 bytes in UTF-8, so the reported content length is the Binary's size.
		assertEquals(10L, c.getContentLengthLong());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals("binary url".getBytes(UTF_8), in.readAllBytes());
		}

		// Once unregistered, the same URL no longer resolves: locate is empty and opening a
		// connection fails with FileNotFoundException.
		BinaryProtocol.unregister(b);
		assertFalse(BinaryProtocol.locate(url).isPresent());
		assertThrows(FileNotFoundException.class, url::openConnection);
		assertThrows(IllegalArgumentException.class, () -> BinaryProtocol.create("http://localhost/x"));
	}

	@Test
	void classLoaderLoadsClassFromJarBinary() throws Exception {
		// Resource name of the class file, e.g.
		// "ch/ipi/esv/util/blob/BinaryProtocolTest$Greeter.class".
		final String entry = Greeter.class.getName().replace('.', '/') + ".class";
		final byte[] classBytes;
		try (InputStream in = Greeter.class.getClassLoader().getResourceAsStream(entry)) {
			classBytes = in.readAllBytes();
		}
		// The jar is written straight into a Binary; the lambda cannot throw checked exceptions,
		// so an IOException is rethrown unchecked.
		final Binary jar = Binaries.capture(1024, os -> {
			try (JarOutputStream j = new JarOutputStream(os)) {
				j.putNextEntry(new JarEntry(entry));
				j.write(classBytes);
				j.closeEntry();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});

		// The class must come from the jar and be defined by this loader, not by the loader of the
		// test, as the next assertion checks.
		try (BinariesClassLoader cl = BinariesClassLoader.create(null, List.of(jar))) {
			final Class<?> c = cl.loadClass(Greeter.class.getName());
			assertSame(cl, c.getClassLoader());
			// The instance is cast to Supplier, which both loaders share; a cast to the test's own
			// Greeter would fail because the two Greeter classes differ.
			assertEquals("hello from BinariesClassLoader", ((Supplier<?>) c.getDeclaredConstructor().newInstance()).get());
			assertTrue(cl.getResource(entry).toExternalForm().startsWith("jar:binary:"));
			assertEquals(List.of(jar), cl.getJars());
			assertThrows(ClassNotFoundException.class, () -> cl.loadClass("ch.ipi.esv.util.blob.NoSuchClass"));
		}
		// After close the jar's binary URL no longer resolves.
		assertFalse(BinaryProtocol.locate(BinaryProtocol.create("binary:" + jar.getDigest(DigestUtil.Algorithm.SHA1)))
				.isPresent());
		try (Stream<Path> left = Files.list(TempFiles.getTempDirectory())) {
			assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith("bcl_")));
		}
	}
}
