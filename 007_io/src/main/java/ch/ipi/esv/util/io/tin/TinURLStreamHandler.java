package ch.ipi.esv.util.io.tin;

import ch.ipi.esv.util.io.proto.ByteSourceConnection;
import ch.ipi.esv.util.type.collection.IPIMaps;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

public class TinURLStreamHandler extends URLStreamHandler {

	private final static TinURLStreamHandler DEFAULT_INSTANCE = new TinURLStreamHandler();
	private static final String IP_LOCALHOST = "127.0.0.1";
	private static final InetAddress HOST_ADDRESS;
	static {

		InetAddress addr = null;

		try {
			addr = InetAddress.getLocalHost();
		} catch (final UnknownHostException e) {
			try {
				addr = InetAddress.getByName(IP_LOCALHOST);
			} catch (final UnknownHostException ex) {
				throw new Error("failed to instantiate " + IP_LOCALHOST + " address", ex);
			}
		}

		HOST_ADDRESS = addr;
	}

	@Override
	protected boolean equals(final URL u1, final URL u2) {
		try {
			// A null u1 gives false; a non-null u1 against a null u2 compares with null and also
			// gives false, as does any URL that is not a valid URI.
			return u1 == null ? false : u1.toURI().equals(u2 == null ? null : u2.toURI());
		} catch (final URISyntaxException e) {
			return false;
		}
	}

	@Override
	protected int hashCode(final URL u) {
		try {
			// Hashing through the URI keeps it consistent with equals; a syntax failure is
			// rethrown unchecked rather than falling back to another hash.
			return u.toURI().hashCode();
		} catch (final URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected InetAddress getHostAddress(final URL u) {
		// Every tin URL reports the same local address, so the numeric host key is never looked up
		// by name.
		return HOST_ADDRESS;
	}

	@Override
	protected URLConnection openConnection(final URL url) throws IOException {

		// The two failure cases stay separate: no Tin registered under the host raises
		// TinNotRegisteredException, and a missing entry raises TinPathNotFoundException.
		final Optional<Tin> tin = Registry.UNIQUE_INSTANCE.findTin(url);

		if (!tin.isPresent()) {
			throw new TinNotRegisteredException(url);
		}

		final Optional<ByteSource> content = tin.get().get(extractInternalPath(url));

		if (!content.isPresent()) {
			throw new TinPathNotFoundException(url);
		}

		return ByteSourceConnection.create(url, content.get());
	}

	private String extractInternalPath(final URL url) {
		final String currentPath = url.getPath();
		return removeLeadingSlashes(currentPath);
	}

	private String removeLeadingSlashes(final String path) {

		String result = path;

		// Strips every leading slash, so "//a/b" becomes "a/b"; the empty check stops the loop, so
		// "/" becomes "".
		while (!result.isEmpty() && result.charAt(0) == '/') {
			result = result.substring(1);
		}

		return result;
	}

	@Nonnull
	public static Optional<Tin> findRegistered(final URI tinURI) {
		return Registry.UNIQUE_INSTANCE.findTin(tinURI);
	}

	@Nonnull
	public static URI registerTinAsURI(final Tin t) {
		return Registry.UNIQUE_INSTANCE.register(t);
	}

	@Nonnull
	public static URL registerTinAsURL(final Tin t) {
		try {
			// Passing DEFAULT_INSTANCE as the handler lets the URL be opened even when no stream
			// handler factory for tin is installed.
			return new URL(null, registerTinAsURI(t).toString(), DEFAULT_INSTANCE);
		} catch (final MalformedURLException e) {
			throw Throwables.propagate(e);
		}
	}

	public static void unregisterTin(final Tin t) {
		Registry.UNIQUE_INSTANCE.unregister(t);
	}

	public static void unregisterTin(final URI tinURI) {
		Registry.UNIQUE_INSTANCE.unregister(tinURI);
	}

	public static void unregisterTin(final URL tinURL) {
		try {
			unregisterTin(tinURL.toURI());
		} catch (final URISyntaxException e) {
			Throwables.propagate(e);
		}
	}

	@VisibleForTesting
	enum Registry {

		UNIQUE_INSTANCE;

		/**
		 * Keys are Integer identity hash codes, and the map is built with weakValues().
		 */
		private final Map<Object, Tin> tins;

		Registry() {
			tins = IPIMaps.maker().weakValues().makeMap();
		}

		private static void assertValidURL(@Nullable final String protocol, @Nullable final String host) {

			// The scheme is compared case-insensitively with "Tin", so "tin" and "TIN" both pass;
			// a failure throws IllegalArgumentException.
			Validate.isTrue(Tin.class.getSimpleName().equalsIgnoreCase(protocol) && host != null, "not a valid tin:// uri");
		}

		@Nonnull
		public URI register(final Tin t) {

			final Integer k = key(t);

			tins.put(k, t);

			return URI.create(String.format("tin://%s/", k));
		}

		public void unregister(final Tin t) {
			tins.remove(key(t));
		}

		public void unregister(final URI uri) {
			tins.remove(key(uri));
		}

		@Nonnull
		public Optional<Tin> findTin(final URI uri) {
			return Optional.fromNullable(tins.get(key(uri)));
		}

		@Nonnull
		public Optional<Tin> findTin(final URL url) {
			return Optional.fromNullable(tins.get(key(url)));
		}

		@Nonnull
		private Integer key(final Tin t) {
			return System.identityHashCode(t);
		}

		@Nonnull
		private Integer key(final URL url) {
			return key(url.getProtocol(), url.getHost());
		}

		@Nonnull
		private Integer key(final URI uri) {
			return key(uri.getScheme(), uri.getHost());
		}

		@Nonnull
		private Integer key(@Nullable final String protocol, @Nullable final String host) {

			assertValidURL(protocol, host);
			// Repeats the non-null guarantee already enforced by assertValidURL, for null
			// analysis.
			assert host != null;

			return Integer.valueOf(host);
		}

	}

}
