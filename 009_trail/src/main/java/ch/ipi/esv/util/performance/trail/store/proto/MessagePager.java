/*
 * Serializes protobuf messages for the pager as a varint length prefix followed by the message
 * body, the length-delimited layout that mergeDelimitedFrom reads back. itemSize reports that
 * total, and encode writes it into a per-thread 4096-byte buffer when it fits, or into a freshly
 * allocated array otherwise.
 */
package ch.ipi.esv.util.performance.trail.store.proto;

import ch.ipi.esv.util.io.pager.PageManager;
import ch.ipi.esv.util.io.pager.Pagers;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Pages {@link Message}s.
 */
public class MessagePager extends Pagers.AbstractPager<Message> {
    
    private static final int BUFFER_SIZE = 4096;
    private static final ThreadLocal<ByteBuffer> BUFFER = new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
            return ByteBuffer.allocate(BUFFER_SIZE);
        }
    };
    
    @Inject
    public MessagePager(final PageManager pm) {
        super(pm);
    }

    @Override
    protected int itemSize(final Message message) {
        final int serialized = message.getSerializedSize();
        // Prefix plus body: a 300-byte message needs a 2-byte varint, giving 302.
        return CodedOutputStream.computeRawVarint32Size(serialized) + serialized;
    }

    @Override
    protected ByteBuffer encode(final Message msg) {
        final int size = itemSize(msg);
        final ByteBuffer buf = getBuffer(size);
        // Writes straight into the backing array, so the buffer keeps position 0 and limit size
        // and exposes exactly the encoded bytes.
        final CodedOutputStream cos =
            CodedOutputStream.newInstance(buf.array(), 0, size);
        try {
            cos.writeRawVarint32(msg.getSerializedSize());
            msg.writeTo(cos);
            return buf;
        } catch (IOException e) {
            throw new RuntimeException("encoding failed", e);
        }
    }
    
    @Nonnull
    private ByteBuffer getBuffer(final int size) {
        if (size <= BUFFER_SIZE) {
            // Every encode on a thread shares this buffer, so a returned buffer is overwritten by
            // that thread's next call.
            final ByteBuffer buf = BUFFER.get();
            buf.position(0);
            buf.limit(size);
            return buf;
        }
        // else 'size' is too big to be buffered, we have to allocate a big buffer
        final byte[] bigBuf = new byte[size];
        return ByteBuffer.wrap(bigBuf);
    }
}
