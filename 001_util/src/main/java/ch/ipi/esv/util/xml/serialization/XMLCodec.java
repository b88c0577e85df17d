package ch.ipi.esv.util.xml.serialization;

import ch.ipi.esv.util.io.CharacterIOUtil;
import ch.ipi.esv.util.io.EncodingUtil;
import ch.ipi.esv.util.io.WritableByteBuffer;

import com.google.common.collect.ImmutableMap;

import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.WillClose;
import javax.annotation.WillNotClose;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Provides java XML encoding/decoding of objects using the {@link java.beans.XMLEncoder} which can be used for exchange among different JVMs
 */
public class XMLCodec {

    /**
     * Persistence delegate map, containing additional PersistenceDelegates for java objects, that have no default constructor (i.e. the objects other than Beans).
     */
    public static final ImmutableMap<Class<?>, PersistenceDelegate> PERSISTENCE_DELEGATES = ImmutableMap.<Class<?>, PersistenceDelegate> builder()
        .put(Timestamp.class, new PersistenceDelegate() {
          // Timestamp has no no-arg constructor, so it is rebuilt through its public long
          // constructor from the milliseconds of getTime().
          @Override
          protected Expression instantiate(final Object oldInstance, final Encoder out) {
            return new Expression(oldInstance, oldInstance.getClass(), "new", new Long[] { ((Timestamp) oldInstance).getTime() }); //$NON-NLS-1$
          }
        })
        .put(Date.class, new PersistenceDelegate() {
          // java.sql.Date is rebuilt from its milliseconds through the long constructor.
          @Override
          protected Expression instantiate(final Object oldInstance, final Encoder out) {
            return new Expression(oldInstance, oldInstance.getClass(), "new", new Long[] { ((Date) oldInstance).getTime() }); //$NON-NLS-1$
          }
        })
        .put(BigDecimal.class, new PersistenceDelegate() {
          @Override
          protected Expression instantiate(final Object oldInstance, final Encoder out) {
            // toString keeps the scale: "1.50" is written and read back as scale 2, not as 1.5.
            return new Expression(oldInstance, oldInstance.getClass(), "new", new String[] { ((BigDecimal) oldInstance).toString() }); //$NON-NLS-1$
          }
        }).build();

    private XMLCodec() {
        //utility class
    }

    /**
     * Encode to string using UTF-8 character encoding.
     *
     * @see    {@link #encode(Object, Map)}
     */
    @Nonnull
    public static String encode(final Object bean) {
        // The default map adds the delegates for Timestamp, Date and BigDecimal.
        return encode(bean, PERSISTENCE_DELEGATES);
    }

    /**
     * Encode to string using UTF-8 character encoding.
     *
     * @see    {@link #encodeToBuffer(Object, Map)}
     */
    @Nonnull
    public static String encode(final Object bean, final Map<Class<?>, PersistenceDelegate> persistenceDelegates) {
        try {
            // The strict decoder raises CharacterCodingException on malformed bytes instead of
            // replacing them.
            return EncodingUtil.createStrictUTF8Decoder().decode(encodeToBuffer(bean, persistenceDelegates)).toString();
        } catch (final CharacterCodingException e) {
            // Wrapped unchecked so callers need no catch.
            throw new RuntimeException(e); // shouldn't happen, because XML encoder uses UTF-8
        }
    }

    /**
     * encoding using {@link XMLEncoder}
     *
     * @param  bean                 the bean to encode
     * @param  persistenceDelegates the persistence delegates needed for encoding {@code bean}
     *
     * @return                      a {@link ByteBuffer} containing the encoded byte array
     */
    private static ByteBuffer encodeToBuffer(final Object bean, final Map<Class<?>, PersistenceDelegate> persistenceDelegates) {
        // A null map fails here. An empty map is accepted, and the encoder then uses only its
        // built-in delegates.
        Validate.notNull(persistenceDelegates, "The persistence delegates must not be null"); //$NON-NLS-1$
        try (WritableByteBuffer out = new WritableByteBuffer(false)) {
            // The inner try closes the encoder before the buffer is read. XMLEncoder writes the
            // document only on flush or close, so reading earlier would give incomplete XML.
            try (final XMLEncoder encoder = prepareEncoder(out, persistenceDelegates, new XMLExceptionListener("Couldn't encode bean to XML", bean))) { //$NON-NLS-1$
                // Errors the encoder reports go to the listener, which throws, so a failure aborts
                // the call instead of yielding partial XML.
                encoder.writeObject(bean);
            }
            return out.getBuffer();
        }
    }

    /**
     * @param  persistenceDelegates the persistence delegates to register with the {@link XMLEncoder} (only non-default persistence delegates need to be specified)
     */
    @Nonnull
    private static XMLEncoder prepareEncoder(@WillNotClose final OutputStream outputStream, final Map<Class<?>, PersistenceDelegate> persistenceDelegates,
                                             final ExceptionListener errors) {
        final XMLEncoder encoder = new XMLEncoder(outputStream);
        encoder.setExceptionListener(errors);
        // Delegates must be registered before the first writeObject, which is why registration
        // happens here.
        for (final Map.Entry<Class<?>, PersistenceDelegate> delegateEntry : persistenceDelegates.entrySet()) {
            encoder.setPersistenceDelegate(delegateEntry.getKey(), delegateEntry.getValue());
        }
        return encoder;
    }

    /**
     * Decodes an XML encoded object from a string using {@link XMLDecoder}
     *
     * @param   xml the string containing the serialized bean
     * @return      the Object that was decoded
     * @see         {@link XMLDecoder}
     */
    @CheckForNull
    public static <T> T decode(final CharSequence xml) {
        // Null and empty input return null without starting a parser.
        if (StringUtils.isEmpty(xml)) {
            return null;
        }
        final ExceptionListener errors = new XMLExceptionListener("Couldn't decode XML to bean", xml); //$NON-NLS-1$
        // The text is turned back into UTF-8 bytes, the encoding that encode() reads the encoder
        // output as.
        return decode(CharacterIOUtil.asUTF8InputStream(xml), errors);
    }

    /**
     * Decodes an XML encoded object from an InputStream using {@link XMLDecoder}
     *
     * @param   in the {@link InputStream} containing the serialized bean
     * @return     the Object that was decoded
     * @see        {@link XMLDecoder}
     */
    private static <T> T decode(@WillClose final InputStream in, final ExceptionListener errors) {
        // Closing the decoder also closes the stream, as @WillClose promises.
        try (XMLDecoder decoder = new XMLDecoder(in)) {
            decoder.setExceptionListener(errors);
            // Generic erasure means a wrong T fails with ClassCastException at the caller's
            // assignment, not here.
            @SuppressWarnings("unchecked")
            final T result = (T) decoder.readObject();
            return result;
        }
    }

    /**
     * Turns every reported exception into a RuntimeException. The JDK default listener only logs
     * and lets encoding or decoding go on.
     */
    private static class XMLExceptionListener implements ExceptionListener {

        private final String errorMessage;

        private final Object sourceObject;

        public XMLExceptionListener(final String errorMessage, final Object sourceObject) {
            this.errorMessage = errorMessage;
            this.sourceObject = sourceObject;
        }

        @Override
        public void exceptionThrown(final Exception e) {
            // The whole source object is put into the message; for decode that is the full XML
            // text, and a null source gives "null".
            throw new RuntimeException(errorMessage + ": " + String.valueOf(this.sourceObject), e); //$NON-NLS-1$
        }

    }
}
