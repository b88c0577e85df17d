/*
 * Stand-in for org.xerial.larray:larray-buffer 0.4.1, which fails on Java 17: its static
 * initializer looks for a DirectByteBuffer constructor that the JDK no longer has.
 * Holds only the members that 002_blob calls, backed by a direct ByteBuffer (so at most 2 GB).
 */
package xerial.larray.buffer;

import java.nio.ByteBuffer;

/**
 * A buffer of {@code size} bytes outside the Java heap, filled with zeros.
 */
public class LBuffer extends LBufferAPI {

	public LBuffer(long size) {
		// Throws above int range, unlike larray.
		super(ByteBuffer.allocateDirect(Math.toIntExact(size)));
	}
}
