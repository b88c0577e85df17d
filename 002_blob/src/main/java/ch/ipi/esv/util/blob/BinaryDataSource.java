/*
 * Exposes a name, a content type and a replaceable Binary as an activation DataSource. Reading
 * streams the Binary held at that moment. Writing collects bytes in a WritableByteBuffer and swaps
 * in a wrapped copy of that buffer only when the stream is closed. The synchronized accessors
 * guard the one mutable field.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.io.WritableByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * A {@link DataSource} and {@code Binary} combined. It has a mutable inner
 * type of {@code Binary} and allows immutable access to its content and content
 * type. In turn, it acts as a mutable DataSource.
 */
public class BinaryDataSource implements DataSource, Serializable {

	private static final long serialVersionUID = 1756752413L;

	private static final String DEFAULT_NAME = "data";
	private static final String DEFAULT_TYPE = "application/octet-stream";

	private final String name;
	private final String type;
	/**
	 * The only field that changes; it is read and replaced under the instance lock.
	 */
	private Binary data;

	public BinaryDataSource() {
		this(Binaries.empty());
	}

	public BinaryDataSource(Binary data) {
		this(DEFAULT_NAME, DEFAULT_TYPE, data);
	}

	/**
	 * Validate.notNull throws NullPointerException for any null argument.
	 */
	public BinaryDataSource(String name, String type, Binary data) {
		Validate.notNull(name);
		Validate.notNull(type);
		Validate.notNull(data);
		this.name = name;
		this.type = type;
		this.data = data;
	}

	@Nonnull
	public synchronized Binary getData() {
		return data;
	}

	private synchronized void setData(Binary data) {
		this.data = data;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getContentType() {
		return type;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// An already opened stream keeps reading the old Binary even if an output stream is closed
		// afterwards.
		return getData().toByteSource().openBufferedStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return getOutputStream(false);
	}

	/**
	 * Each call gets an independent buffer; getData shows the old content until close, and the
	 * last stream to close wins.
	 */
	public OutputStream getOutputStream(boolean directBuffer) {
		return new BinaryWhenClosing(directBuffer, this);
	}

	private static class BinaryWhenClosing extends WritableByteBuffer {

		private final BinaryDataSource target;

		public BinaryWhenClosing(boolean direct, BinaryDataSource target) {
			super(direct);
			this.target = target;
		}

		@Override
		public void close() {
			// The parent close runs before getBuffer is wrapped into the new data.
			super.close();
			target.setData(Binaries.wrap(getBuffer()));
		}

	}

}
