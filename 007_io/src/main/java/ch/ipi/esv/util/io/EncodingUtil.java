package ch.ipi.esv.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import javax.annotation.WillNotClose;

/**
 * Collection of utility methods and public constants for common use of input/output/encoding.
 */
public final class EncodingUtil {

    /** canonical string of encoding {@code UTF-8} */
    public static final String ENCODING_UTF8 = "UTF-8";

    /** the charset of {@link #ENCODING_UTF8} */
    public static final Charset UTF8 = Charset.forName(ENCODING_UTF8);

    /** canonical string of encoding {@code ISO-8859-1} */
    public static final String ENCODING_ISO8859_1 = "ISO-8859-1";

    /** the charset of {@link #ENCODING_ISO8859_1} */
    public static final Charset ISO8859_1 = Charset.forName(ENCODING_ISO8859_1);

    private EncodingUtil() {
        // not instantiable
    }

    /**
     * Returns a decoder with configured {@link CodingErrorAction encoding errors} set to
     * {@link CodingErrorAction#REPORT report}.
     * @return a strict UTF-8 decoder
     * @see #createStrictDecoder(Charset)
     */
    public static CharsetDecoder createStrictUTF8Decoder() {
        // A new decoder on every call, because decoders keep state between calls and must not be
        // shared across threads.
        return createStrictDecoder(UTF8);
    }

    /**
     * Returns an encoder with configured {@link CodingErrorAction encoding errors} set to
     * {@link CodingErrorAction#REPORT report}.
     * @return a strict UTF-8 encoder
     * @see #createStrictEncoder(Charset)
     */
    public static CharsetEncoder createStrictUTF8Encoder() {
        // A new encoder on every call, for the same reason as the decoder.
        return createStrictEncoder(UTF8);
    }

    /**
     * Returns a decoder using the provided charset and with configured {@link CodingErrorAction encoding errors} set to
     * {@link CodingErrorAction#REPORT report}.
     * @return a strict decoder for the provided charset
     * @see Charset#newDecoder()
     * @see CharsetDecoder#onMalformedInput(CodingErrorAction)
     * @see CharsetDecoder#onUnmappableCharacter(CodingErrorAction)
     */
    public static CharsetDecoder createStrictDecoder(final Charset encoding) {
        // With REPORT, bad input raises a CharacterCodingException, which is an IOException,
        // instead of being replaced silently.
        return encoding.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    /**
     * Returns an encoder using the provided charset and with configured {@link CodingErrorAction encoding errors} set
     * to
     * {@link CodingErrorAction#REPORT report}.
     * @return a strict encoder for the provided charset
     * @see Charset#newEncoder()
     * @see CharsetEncoder#onMalformedInput(CodingErrorAction)
     * @see CharsetEncoder#onUnmappableCharacter(CodingErrorAction)
     */
    public static CharsetEncoder createStrictEncoder(final Charset encoding) {
        // With REPORT, a char the charset cannot encode, or a lone surrogate, makes the write fail
        // instead of becoming a replacement byte.
        return encoding.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    /**
     * Returns an {@link #UTF8} {@link Writer} where encoding errors are reported.
     * @param target file to write to (non-null)
     * @param append flag to rather append to an existing file
     * @return a character writer having no encoding errors
     * @throws FileNotFoundException if the specified {@code target} is a directory, or if it cannot be created or
     *             opened for any other reason
     * @see #getWriter(CharsetEncoder, File, boolean)
     * @see #createStrictUTF8Encoder()
     */
    public static Writer getUTF8Writer(final File target, final boolean append) throws FileNotFoundException {
        // Each writer gets its own strict encoder. With append false, an existing file is
        // truncated.
        return getWriter(createStrictUTF8Encoder(), target, append);
    }

    /**
     * Returns an {@link #UTF8} {@link Writer} where encoding errors are reported, that means unmappable characters
     * throw an exception. The resulting writer is meant to write to an existing {@link OutputStream}, therefore it's
     * concerns for protecting concurrent access or preventing inconsistent external states.
     * @param out target stream to write to (non-null, will not be closed by the returned writer)
     * @return an {@link #UTF8} character writer where encoding errors are reported
     * @see #createStrictUTF8Encoder()
     */
    public static Writer getUTF8Writer(@WillNotClose final OutputStream out) {
        // The writer encodes into out using its own strict encoder.
        return new OutputStreamWriter(out, createStrictUTF8Encoder());
    }

    /**
     * Returns an {@link #UTF8} {@link Reader} where encoding errors are reported, that means unmappable bytes throw an
     * exception. The resulting reader is meant to read from an existing {@link InputStream}, therefore it's concerns for
     * protecting concurrent access or preventing inconsistent external states.
     * @param in target stream to read from (non-null, will not be closed by the returned reader)
     * @return an {@link #UTF8} character reader where encoding errors are reported
     * @see #createStrictUTF8Decoder()
     */
    public static Reader getUTF8Reader(@WillNotClose final InputStream in) {
        return getReader(createStrictUTF8Decoder(), in);
    }

    /**
     * Returns a {@link Reader} which decodes an {@link InputStream} by the provided decoder. The returned reader does
     * not buffer the given stream and is free of any concerns for concurrent access or inconsistent external states.
     * @param decoder the decoder which is to be used for decoding the given stream
     * @param in the stream to decode (non-null, will not be closed by the returned reader)
     * @return a character reader using the provided decoder for decoding the given stream
     */
    public static Reader getReader(final CharsetDecoder decoder, @WillNotClose final InputStream in) {
        // The reader uses the decoder's error actions, so a strict decoder makes read() throw on
        // malformed bytes.
        return new InputStreamReader(in, decoder);
    }

    /**
     * See {@link #getReader(CharsetDecoder, InputStream)}, the only difference to this method is, that it takes a
     * {@link File} and returns a {@link Writer} which is meant to be used for writing.
     * @param target file to write to (non-null)
     * @param encoder encoder to be used for this writer
     * @param append flag to rather append to an existing file
     * @return a character writer using the provided encoder
     * @throws FileNotFoundException if the specified {@code target} is a directory, or if it cannot be created or
     *             opened for any other reason
     * @see #getReader(CharsetDecoder, InputStream)
     */
    public static Writer getWriter(final CharsetEncoder encoder, final File target, final boolean append)
            throws FileNotFoundException {
        // The file is opened or created here, before any encoding happens. With append false,
        // existing content is truncated.
        final FileOutputStream out = new FileOutputStream(target, append);
        return new OutputStreamWriter(out, encoder);
    }

}
