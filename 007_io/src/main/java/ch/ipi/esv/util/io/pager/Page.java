/*
 * Writable, closeable page reporting remaining capacity; UNLIMITED (-1) means no limit.
 */
package ch.ipi.esv.util.io.pager;

import java.io.Closeable;
import java.io.Flushable;
import java.nio.ByteBuffer;

public interface Page extends Closeable, Flushable {

	long UNLIMITED = -1L;

	long getRemaining();

	void put(ByteBuffer buffer);

}
