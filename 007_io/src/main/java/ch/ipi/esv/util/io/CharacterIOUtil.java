package ch.ipi.esv.util.io;

import ch.ipi.esv.util.type.collection.IPIIterables;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillClose;
import javax.annotation.WillCloseWhenClosed;

import org.apache.commons.io.IOUtils;

public final class CharacterIOUtil {
	
	/**
	 * {@link Function} to convert {@link CharSequence}s to {@link CharBuffer}s.
	 * If the given source {@link CharSequence} is already a {@link CharBuffer} 
	 * it will be directly reused. Otherwise a {@link CharBuffer} will be wrapped around it.
	 */
	public static final Function<CharSequence, CharBuffer> SEQ_TO_BUFFER = new Function<CharSequence, CharBuffer>(){

		@Override
		public CharBuffer apply(CharSequence cs) {
			assert cs != null;
			return cs instanceof CharBuffer ? (CharBuffer) cs : CharBuffer.wrap( cs ); 
		}};

	private CharacterIOUtil() {
	}
	
	/**
	 * Returns a single {@link Reader} which chains the given {@code sources}.
	 */
	public static @Nonnull <R extends CharSequence> Reader concat(
			@WillCloseWhenClosed Iterable<R> sources) {
		return new ConcatReader( IPIIterables.smartTransform( sources , SEQ_TO_BUFFER ).iterator() );
	}
	
	/**
	 * Returns a single {@link Reader} which chains the given 
	 * {@link Readable} {@code sources}.
	 */
	public static @Nonnull <R extends Readable> Reader concatReadables(
			@WillCloseWhenClosed Iterable<R> sources) {
		return new ConcatReader( sources.iterator() );
	}
	
	/**
	 * Returns a {@link Reader} interface for the given source.
	 * If the given source is already a {@link Reader} it will 
	 * be directly returned. 
	 * Otherwise a minimal {@link Reader} is wrapped around it.
	 */
	public static @Nonnull Reader toReader(
			@WillCloseWhenClosed Readable source) {
		// An existing Reader is returned as the same instance, not wrapped.
		return source instanceof Reader ? (Reader) source 
				: new ConcatReader( Iterators.singletonIterator( source) );
	}

	// INPUT
	// -------------------------------------------------------------------------

	/**
	 * Reads the given String from a {@link Reader} and closes the given
	 * {@link Reader}.
	 * 
	 * @param in
	 *            reader to read from
	 * @return String read from the reader
	 * @throws IOException
	 */
	public static @Nonnull String toStringNonnull(@WillClose Reader in)
			throws IOException {
		try {
			return IOUtils.toString(in);
		} finally {
			// The reader is closed even when reading fails; errors from closing are suppressed.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads the given String from a {@link Reader} and closes the given
	 * {@link Reader}.
	 * 
	 * @param in
	 *            reader to read from
	 * @return String read from the reader or null if param is null
	 * @throws IOException
	 */
	public static @CheckForNull String toString(@WillClose @Nullable Reader in)
			throws IOException {
		// Null input returns null without reading or closing anything.
		if (in == null) {
			return null;

		}
		try {
			return IOUtils.toString(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads the given String from a stream and closes the given stream.
	 * 
	 * @param in
	 *            input stream to read from
	 * @param encoding
	 *            character encoding like UTF-8
	 * @return String read from input stream
	 * @throws IOException
	 */
	public static @CheckForNull String toString(@WillClose InputStream in, String encoding)
			throws IOException {
		return toString( new InputStreamReader( 
							in, 
							EncodingUtil.createStrictDecoder( Charset.forName( encoding ) ) ) );
	}

	public static @Nonnull String toString(File src, CharsetDecoder decoder)
			throws IOException {
		// The whole file is mapped, or read onto the heap if address space runs out, and decoded
		// in one call.
		ByteBuffer map = BufferUtil.asByteBuffer(src, true);
		// decode(ByteBuffer) resets the decoder first and throws CharacterCodingException on input
		// that the decoder's error actions reject.
		return decoder.decode(map).toString();
	}

	// OUTPUT
	// -------------------------------------------------------------------------	

	/**
	 * Saves a string to a file as UTF-8.
	 * 
	 * @param contents
	 *            the contents to save
	 * @throws IOException
	 */
	public static void writeUTF8File( 
			File filename,
			@Nullable CharSequence contents ) throws IOException {
		// Null contents still truncate the file to zero bytes.
		ByteBuffer encoded = 
				(contents == null) ? null 
						: EncodingUtil.UTF8.encode( CharBuffer.wrap(contents) );
		BufferUtil.writeBytesToFile( filename, encoded  );
	}

	static public @Nonnull InputStream asISO8859InputStream(CharSequence data) {
		return asInputStream(EncodingUtil.ISO8859_1, data);
	}

	static public @Nonnull InputStream asUTF8InputStream(CharSequence data) {
		return asInputStream(EncodingUtil.UTF8, data);
	}

	static private InputStream asInputStream(Charset encoding,
			CharSequence data) {
		// Charset.encode replaces characters the charset cannot map with its replacement bytes, so
		// with ISO-8859-1 characters outside that set do not survive.
		return new ReadableByteBuffer(encoding.encode(CharBuffer.wrap(data)));
	}

}
