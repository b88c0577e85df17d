/*
 * Resolves binary: URLs to Binary objects held in a process-wide registry. register derives the
 * URI from the SHA-1 hex digest of the content, so equal contents share one URL. The first
 * instance registered for a digest is stored, held weakly, in REGISTRY. Later distinct instances
 * with the same digest are mapped to it in SECONDARIES. openConnection and locate look URLs up in
 * REGISTRY, and each connection again holds its Binary only weakly.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.type.collection.IPICaches;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.Callables;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProtocol extends URLStreamHandler {

	public static final BinaryProtocol INSTANCE = new BinaryProtocol();

	/**
	 * Values are weak, so an entry vanishes once its Binary is otherwise unreachable.
	 */
	private static final Cache<URI, Binary> REGISTRY = IPICaches.builder().weakValues().build();
	/**
	 * A weakly keyed secondary keeps its registered twin strongly reachable for as long as the
	 * secondary itself is alive.
	 */
	private static final Cache<Binary, Binary> SECONDARIES = IPICaches.builder().weakKeys().build();

	private static final Logger LOG = LoggerFactory.getLogger(BinaryProtocol.class);

	private BinaryProtocol() {
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		Optional<Binary> data = locate(u);
		if (!data.isPresent())
			throw new FileNotFoundException(u + " not found");
		// Connections made here carry no header fields.
		return new BinaryURLConnection(u, data.get(), ImmutableListMultimap.<String, String>of());
	}

	@Nonnull
	public static URL create(String uriString) {
		URI uri = URI.create(uriString);
		Validate.isTrue("binary".equals(uri.getScheme()), "protocol must be binary");
		return toURL(uri);
	}

	@Nonnull
	public static URL register(Binary b) {
		Validate.notNull(b);
		URI uri = buildURI(b);
		try {
			// Atomic get-or-insert: registering A and then an equal-content but distinct B returns
			// the same URL for both, keeps A in REGISTRY and records B→A in SECONDARIES.
			Binary current = REGISTRY.get(uri, Callables.returning(b));
			if (current != b)
				SECONDARIES.put(b, current);
		} catch (ExecutionException e) {
			throw Throwables.propagate(e.getCause());
		}
		return toURL(uri);
	}

	public static void unregister(Binary b) {
		// Matches by identity, so passing an equal but distinct instance leaves the entry in
		// place.
		for (Iterator<Map.Entry<URI, Binary>> q = REGISTRY.asMap().entrySet().iterator(); q.hasNext();) {
			Map.Entry<URI, Binary> e = q.next();
			if (b == e.getValue())
				q.remove();
		}
	}

	@Nonnull
	public static Optional<Binary> locate(URL url) {
		// Absent when the URI was never registered, has been unregistered or its Binary was
		// collected.
		return Optional.fromNullable(REGISTRY.getIfPresent(toURI(url)));
	}

	private static URI buildURI(Binary b) {
		try {
			// Yields binary:<hex digest> as an opaque URI.
			return new URI("binary", b.getDigest(DigestUtil.Algorithm.SHA1), null);
		} catch (URISyntaxException e) {
			throw Throwables.propagate(e);
		}
	}

	private static URL toURL(URI u) {
		try {
			return new URL(null, u.toASCIIString(), INSTANCE);
		} catch (MalformedURLException e) {
			throw Throwables.propagate(e);
		}
	}

	private static URI toURI(URL u) {
		try {
			return u.toURI();
		} catch (URISyntaxException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Forces pending removal of collected entries, then logs both maps at debug level.
	 */
	public static void cleanup() {
		REGISTRY.cleanUp();
		SECONDARIES.cleanUp();

		LOG.debug("registered: {}", REGISTRY.asMap());
		LOG.debug("secondaries: {}", SECONDARIES.asMap());
	}

	public final static class BinaryURLConnection extends URLConnection {

		private final ListMultimap<String, String> headers;
		/**
		 * Header names in insertion order, used for index-based lookups.
		 */
		private final List<String> headerFields;
		/**
		 * Weak, so an open connection does not keep the Binary alive; connectData reports a
		 * collected one as FileNotFoundException.
		 */
		private final WeakReference<Binary> data;

		protected BinaryURLConnection(URL url, Binary data, Multimap<String, String> headers) {
			super(url);
			Validate.notNull(data);
			this.data = new WeakReference<Binary>(data);
			this.headers = ImmutableListMultimap.copyOf(headers);
			this.headerFields = ImmutableList.copyOf(headers.keySet());
		}

		@Nonnull
		private Binary connectData() throws FileNotFoundException {
			Binary b = data.get();
			if (b != null)
				return b;
			throw new FileNotFoundException("binary for " + url + " was garbage collected");
		}

		@Override
		public void connect() throws IOException {
			connectData();
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			return Multimaps.asMap(headers);
		}

		@Override
		public String getHeaderField(String name) {
			// Returns the last value for the name, or null when there is none.
			return Iterables.getLast(headers.get(name), null);
		}

		@Override
		public String getHeaderFieldKey(int n) {
			// Negative indexes throw IllegalArgumentException; indexes past the end return null.
			Validate.isTrue(n >= 0);
			return n < headerFields.size() ? headerFields.get(n) : null;
		}

		@Override
		public String getHeaderField(int n) {
			String key = getHeaderFieldKey(n);
			return key == null ? null : getHeaderField(key);
		}

		@Override
		public long getContentLengthLong() {
			try {
				return connectData().getSize();
			} catch (FileNotFoundException e) {
				// Reports -1 when the Binary has been collected.
				return -1L;
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return connectData().toByteSource().openBufferedStream();
		}
	}
}
