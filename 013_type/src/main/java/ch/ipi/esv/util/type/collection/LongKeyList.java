/*
 * Holds an immutable list of long keys and serializes it as a plain long array. Lists at or above
 * the tunable size threshold are kept as a view over one long array, shorter ones as an immutable
 * list of boxed Longs; the factories pass through the private constructor, and deserialization
 * yields the array form.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.Constant;

import com.google.common.base.Function;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.Scanner;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

public class LongKeyList extends ForwardingList<Long> implements RandomAccess, Serializable {

	/**
	 * Publishes copyOf as a Guava Function, looked up by name through this class's own lookup.
	 */
	public static final Function<Iterable<Long>, LongKeyList> COPY_OF = Fun.extractor(
			MethodHandles.lookup(), Iterable.class, LongKeyList.class, "copyOf").buildUnchecked();

	protected static final int DEFAULT_COMPRESSION_THRESHOLD = 12;

	private static final long serialVersionUID = 2133284502L;

	private static final int COMPRESS_THRESHOLD = Tunables.getInteger(LongKeyList.class,
			"compress_threshold", DEFAULT_COMPRESSION_THRESHOLD);

	private static final int DECIMAL_RADIX = 10;

	private final List<Long> keys;

	private LongKeyList(final List<Long> keys) {

		Validate.notNull(keys);

		// Default threshold 12: twelve keys become a long array, eleven stay boxed.
		final boolean compress = keys.size() >= COMPRESS_THRESHOLD;

		this.keys = compress ? Collections.unmodifiableList(Longs.asList(Longs.toArray(keys)))
				: ImmutableList.copyOf(keys);
	}

	private LongKeyList(final SerializedForm deserialized) {
		this.keys = Collections.unmodifiableList(Longs.asList(deserialized.elements));
	}

	@Override
	protected List<Long> delegate() {
		return this.keys;
	}

	@Nonnull
	public static LongKeyList of(final long... keys) {
		return copyOf(Longs.asList(keys));
	}

	@Nonnull
	public static LongKeyList copyOf(final Iterable<Long> keys) {
		// An existing LongKeyList is returned as is because it never changes; other input is
		// copied, and null elements make the copy fail.
		return keys instanceof LongKeyList ? (LongKeyList) keys : new LongKeyList(ImmutableList.copyOf(keys));
	}

	@CheckForNull
	public static LongKeyList copyOrNull(@Nullable final Iterable<Long> keys) {
		if (keys == null) {
			return null;
		}
		else {
			final List<Long> k = copyOf(keys);
			// Returns null for null or empty input; the repeated copyOf hands back k itself.
			return k.isEmpty() ? null : copyOf(k);
		}
	}

	@Nonnull
	public static LongKeyList parse(final Readable input) {
		return parse(DECIMAL_RADIX, input);
	}

	@Nonnull
	public static LongKeyList parse(final int radix, final Readable input) {
		try (Scanner s = new Scanner(input)) {

			final ImmutableList.Builder<Long> longs = ImmutableList.builder();

			// Stops at the first token that is not a long in the given radix, so "7 8 z 9" yields
			// 7, 8; closing the Scanner closes the input too if it is Closeable.
			while (s.hasNextLong(radix)) {
				longs.add(s.nextLong(radix));
			}

			return copyOf(longs.build());
		}
	}

	private static class SerializedForm implements Serializable {

		@Constant
		private static final long serialVersionUID = 1L;

		private final long[] elements;

		private SerializedForm(final long[] elements) {
			this.elements = elements;
		}

		private Object readResolve() {
			return new LongKeyList(this);
		}
	}

	@Nonnull
	protected Object writeReplace() {
		// The unboxed array is what gets written; readResolve turns it back into a LongKeyList.
		return new SerializedForm(Longs.toArray(this.keys));
	}
}
