/*
 * Iterates over length-delimited protobuf messages from an input stream, reading one message
 * ahead. hasNext parses the next message through a fresh builder from the provider and caches it,
 * and next hands it out and clears the cache. When the stream ends or yields an incomplete
 * message, the reader marks end of input and closes the stream itself, so a full iteration
 * releases the source without an explicit close. The static factories adapt this to Guava
 * functions over files and channels, building the builder provider by reflection from the message
 * class.
 */
package ch.ipi.esv.util.performance.trail.store.proto;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.ChannelUtil;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;
import javax.annotation.WillCloseWhenClosed;
import javax.inject.Provider;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * read some {@link MessageLite}s, from any {@link InputStream}.
 */
public class MessageReader<M extends MessageLite> implements Closeable, Iterator<M> {
    private static final Logger LOG = LoggerFactory.getLogger(MessageReader.class);
    private static final boolean VERBOSE = Tunables.getVerbose(MessageReader.class, false);
    
    /**
     * Supplies a new builder per message, since each parse merges into the builder it gets.
     */
    private final Provider<MessageLite.Builder> builders;
    
    private final InputStream src;
    @CheckForNull
    private M next = null;
    
    /**
     * Set once the stream is exhausted; after that hasNext stays false without touching the
     * stream.
     */
    private boolean eof = false;
    
    public MessageReader(final Provider<MessageLite.Builder> builders,
                         @WillCloseWhenClosed final InputStream src) {
        Validate.notNull(builders);
        Validate.notNull(src);
        
        this.builders = builders;
        
        this.src = src;
    }
    
    public MessageReader(final Class<M> messageType,
                         @WillCloseWhenClosed final InputStream src) {
        this(provideBuilders(messageType), src);
    }
    
    // for arbitrary generated messages: M.getDefaultInstance().newBuilderForType();
    @SuppressWarnings("unchecked")
    private static <M extends MessageLite> Provider<MessageLite.Builder> provideBuilders(
            final Class<M> messageType) {
        try {
            final MessageLite defaultInstance =
                (MessageLite) messageType.getMethod("getDefaultInstance").invoke(null);
            return new Provider<MessageLite.Builder>() {
                @Override
                public MessageLite.Builder get() {
                    return defaultInstance.newBuilderForType();
                }
            };
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static <M extends MessageLite> Function<File, Iterator<M>> readFileFunction(
            final Class<M> messageType) {
        // Opens the file's channel first, then wraps it in a reader; the file stays open until
        // iteration reaches the end or the reader is closed.
        return Functions.compose(readChannelFunction(messageType), ChannelUtil.OPEN_READ_CHANNEL);
    }
    
    public static <M extends MessageLite> Function<ReadableByteChannel, Iterator<M>> readChannelFunction(
            final Class<M> messageType) {
        return new Function<ReadableByteChannel, Iterator<M>>() {
            @Override
            public Iterator<M> apply(final ReadableByteChannel src) {
                assert src != null;
                return new MessageReader<M>(messageType, Channels.newInputStream(src));
            }
        };
    }
    
    @Override
    public synchronized void close() throws IOException {
        src.close();
        if (VERBOSE) {
            LOG.debug("closed stream");
        }
    }

    @Override
    public synchronized boolean hasNext() {
        if (eof) {
            return false;
        }
        // Reads ahead only when nothing is cached, so repeated hasNext calls consume at most one
        // message.
        if (next == null) {
            next = readNext();
        }
        return next != null;
    }
    
    @Override
    public synchronized M next() {
        if (eof || !hasNext()) {
            throw new NoSuchElementException();
        }
        final M n = next;
        assert n != null;
        // Clearing the cache makes the following hasNext read the next message.
        next = null;
        return n;
    }
    
    @CheckForNull
    private M readNext() {
        try {
            final MessageLite.Builder builder = builders.get();
            // Returns false when the stream ends before a new message starts.
            final boolean success = builder.mergeDelimitedFrom(src);
            // An uninitialized message, one lacking required fields, is also treated as the end of
            // input.
            if (!success || !builder.isInitialized()) {
                eof = true;
                close();
                return null;
            }
            @SuppressWarnings("unchecked")
            final M result = (M) builder.build();
            if (VERBOSE) {
                LOG.debug("read message [serializedSize={}]:\n{}",
                          result.getSerializedSize(), result);
            }
            return result;
        } catch (IOException e) {
            // I/O errors surface as unchecked exceptions because the Iterator methods cannot throw
            // checked ones.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
