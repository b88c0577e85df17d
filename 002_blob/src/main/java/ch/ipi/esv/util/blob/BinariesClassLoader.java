/*
 * Makes the classes and resources inside in-memory jar Binaries loadable. The constructor
 * registers each Binary with BinaryProtocol and adds a jar: URL that wraps the resulting binary:
 * URL and uses a private stream handler. When the inherited URLClassLoader opens such a URL, the
 * handler looks up the registered Binary and writes it once to a temporary jar file, which the
 * openJars cache keeps. It then hands back a jar:file: connection on that file. close() must run
 * last: it closes and deletes every materialized file and unregisters the binaries.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.type.collection.IPICaches;

import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

/**
 * Classloader backed by Binary Objects.
 * 
 * @see Binary
 */
public class BinariesClassLoader extends URLClassLoader {

	/**
	 * Materializes a Binary the first time it is looked up: its bytes are written to a temporary
	 * file, which is opened as a JarFile with verification turned on (the true argument).
	 */
	private static final CacheLoader<Binary, JarFile> JAR_OPENER = new CacheLoader<Binary, JarFile>() {

		private static final int MODE = ZipFile.OPEN_READ; // OPEN_DELETE unlinks at once on Unix, but the jar: URLs reopen the file by name

		@Override
		public JarFile load(final Binary b) throws Exception {
			return new JarFile(Binaries.writeToTempFile("bcl_", ".jar", b).toFile(), true, MODE);
		}
	};

	/**
	 * Per-loader cache of opened temporary jars keyed by Binary, so later lookups of the same key
	 * reuse the open file; close() empties it.
	 */
	private final LoadingCache<Binary, JarFile> openJars = IPICaches.builder().build(JAR_OPENER);
	private final URLStreamHandler handler = new JarBufferURLStreamHandler();

	private final List<Binary> jars;

	/**
	 * Starts with no URLs and adds one per binary afterwards; if any binary cannot be registered,
	 * construction fails with a RuntimeException.
	 */
	protected BinariesClassLoader(ClassLoader parent, Iterable<? extends Binary> jars) {
		super(new URL[0], parent);
		this.jars = ImmutableList.copyOf(jars);
		for (Binary jar : jars) {
			registerJar(jar);
		}
	}

	@Nonnull
	public static BinariesClassLoader create(final ClassLoader parent, final Iterable<? extends Binary> jars) {
		// Creating a class loader needs a privilege when a security manager is active, so
		// construction runs inside a privileged block.
		return AccessController.doPrivileged(new PrivilegedAction<BinariesClassLoader>() {
			@Override
			public BinariesClassLoader run() {
				return new BinariesClassLoader(parent, jars);
			}
		});
	}

	public List<Binary> getJars() {
		return jars;
	}

	@Override
	public void close() throws IOException {
		super.close();

		IOException ex = null;

		// Every cached jar is closed and its temporary file deleted even when an earlier one
		// fails; the first IOException is rethrown at the end, with any later ones attached as
		// suppressed.
		for (JarFile j : openJars.asMap().values()) {
			try {
				j.close();
				new File(j.getName()).delete();
			} catch (IOException e) {
				if (ex == null)
					ex = e;
				else
					ex.addSuppressed(e);
			}
		}
		openJars.invalidateAll();

		for (Binary jar : jars) {
			BinaryProtocol.unregister(jar);
		}

		if (ex != null)
			throw ex;
	}

	private void registerJar(Binary jar) {
		try {
			// Produces jar:binary:...!/ bound to the local handler, so resource lookups reach
			// JarBufferURLStreamHandler instead of the platform jar handler.
			URL url = new URL(null, "jar:" + BinaryProtocol.register(jar).toExternalForm() + "!/", handler);
			addURL(url);
		} catch (Exception e) {
			throw new RuntimeException("could not create URL for jar: " + jar, e);
		}
	}

	private final class JarBufferURLStreamHandler extends URLStreamHandler {

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			// Redirects to a jar:file: connection on the materialized file; a binary that is no
			// longer registered yields FileNotFoundException.
			Optional<URL> jarFileURL = asJarFileURL(u);
			if (jarFileURL.isPresent()) {
				return jarFileURL.get().openConnection();
			}
			throw new FileNotFoundException(u.toExternalForm());
		}
	}

	/**
	 * Splits the file part at the first "!/", e.g. binary:X!/a/B.class into binary:X and
	 * !/a/B.class. It locates the binary registered for the first part and opens or reuses its
	 * temp jar, giving jar:file:<temp path>!/a/B.class. The result is absent when nothing is
	 * registered.
	 */
	private Optional<URL> asJarFileURL(URL jarBinaryURL) throws MalformedURLException {

		String spec = jarBinaryURL.getFile();

		int separator = spec.indexOf("!/");
		if (separator == -1) {
			throw new MalformedURLException("no !/ found in url spec:" + spec);
		}

		String jarSpec = spec.substring(0, separator);
		String entrySpec = spec.substring(separator);

		Optional<Binary> jar = BinaryProtocol.locate(BinaryProtocol.create(jarSpec));
		if (jar.isPresent()) {
			JarFile openJar = openJars.getUnchecked(jar.get());
			return Optional.of(new URL(String.format("jar:%s%s", new File(openJar.getName()).toURI(), entrySpec)));
		}

		return Optional.absent();
	}

}
