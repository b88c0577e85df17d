package ch.ipi.esv.util.io.proto;

import com.google.common.base.Optional;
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
		connected = true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		connect();
		return source.openStream();
	}

	@Override
	public long getContentLengthLong() {
		final Optional<Long> size = source.sizeIfKnown();
		return size.isPresent() ? size.get() : -1L;
	}

	@Override
	public int getContentLength() {
		final long size = getContentLengthLong();
		return size > Integer.MAX_VALUE ? -1 : (int) size;
	}

}
