/*
 * Adapts a Guava ByteSource to URLConnection, so its bytes can be read through a URL. Connecting
 * only sets the connected flag. Each call to getInputStream opens a new stream from the source.
 */
package ch.ipi.esv.util.io.proto;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * A {@link URLConnection} reading the contents of a {@link ByteSource}.
 */
public class ByteSourceConnection extends URLConnection {

	private final ByteSource source;

	/**
	 * Instances are built only through create.
	 */
	private ByteSourceConnection(final URL url, final ByteSource source) {
		super(url);
		this.source = source;
	}

	@Nonnull
	public static ByteSourceConnection create(final URL url, final ByteSource source) {
		return new ByteSourceConnection(url, source);
	}

	@Override
	public void connect() {
		// No I/O happens here; the source is opened only when a stream is requested.
		connected = true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Each call opens a fresh stream, and the caller must close it.
		connect();
		return source.openStream();
	}

}
