package ch.ipi.esv.util.blob;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code Binary} represents data which could easily be shared among different
 * consumers. It comes with some comfort methods to ease its transformation to
 * different data types and does not intentionally leak any of its content.
 */
public interface Binary extends Serializable {

	/**
	 * Returns the size of the internal data representation.
	 * 
	 * @return size in bytes
	 */
	int getSize();

	/**
	 * Returns a byte source.
	 * 
	 * @return a byte source over the contents of this binary
	 */
	@Nonnull
	ByteSource toByteSource();

	/**
	 * Returns a read only byte buffer sharing the binary (internal)
	 * representation.
	 * 
	 * @return a byte buffer mirroring the internal representation
	 */
	@Nonnull
	ByteBuffer toByteBuffer();

	/**
	 * Returns a byte buffer with a copy of the current contents of this byte
	 * source.
	 * 
	 * <p>
	 * Changes made to the provided buffer will have no affect on this source.
	 * 
	 * @return a byte buffer copying the internal representation
	 */
	@Nonnull
	ByteBuffer getCopiedContents();

	/**
	 * Returns a byte array with a copy of the contents of this object.
	 * 
	 * @return a copy of the internal byte array representation
	 */
	@Nonnull
	byte[] toByteArray();

	/**
	 * Returns a byte array with a copy of the contents of this object.
	 * 
	 * @return a copy of the internal byte array representation
	 */
	@Nonnull
	byte[] toByteArray(@Nonnegative int srcPos, @Nullable byte[] dest, @Nonnegative int destPos, @Nonnegative int length);

	/**
	 * The hex digest of the content. BinaryProtocol builds its URI from the SHA1 digest, so
	 * binaries with equal content share one URL.
	 */
	@Nonnull
	String getDigest(DigestUtil.Algorithm algo);

	<T> T process(ByteProcessor<T> processor) throws IOException;
}
