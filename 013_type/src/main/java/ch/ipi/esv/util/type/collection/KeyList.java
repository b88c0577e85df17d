/*
 * Holds an immutable list of integer keys that serializes as a plain int array. Lists reaching the
 * tunable size threshold are stored as a view over one int array, smaller ones as an immutable
 * list of boxed values; the factories build through the private constructor, and deserialization
 * yields the array form.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.Constant;

import com.google.common.base.Function;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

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

public class KeyList extends ForwardingList<Integer> implements RandomAccess, Serializable {

	/**
	 * Exposes copyOf as a Guava Function for use in transformations.
	 */
	public static final Function<Iterable<Integer>, KeyList> COPY_OF = Fun.extractor(MethodHandles.lookup(), Iterable.class, KeyList.class, "copyOf").buildUnchecked();

	protected static final int DEFAULT_COMPRESSION_THRESHOLD = 12;

	private static final long serialVersionUID = 715078710L;

	private static final int COMPRESS_THRESHOLD = Tunables.getInteger(KeyList.class, "compress_threshold", DEFAULT_COMPRESSION_THRESHOLD);

	private static final int DECIMAL_RADIX = 10;

	private final List<Integer> keys;

	private KeyList(final List<Integer> keys) {

		Validate.notNull(keys);

		// With the default threshold of 12, a list of 12 keys is kept as an int array and one of
		// 11 keys as boxed values.
		final boolean compress = keys.size() >= COMPRESS_THRESHOLD;

		this.keys = compress ? Collections.unmodifiableList(Ints.asList(Ints.toArray(keys)))
				: ImmutableList.copyOf(keys);
	}

	private KeyList(final SerializedForm deserialized) {
		this.keys = Collections.unmodifiableList(Ints.asList(deserialized.elements));
	}

	@Override
	protected List<Integer> delegate() {
		return this.keys;
	}

	@Nonnull
	public static KeyList of(final int... keys) {
		return copyOf(Ints.asList(keys));
	}

	@Nonnull
	public static KeyList copyOf(final Iterable<Integer> keys) {
		// A KeyList is returned as is, since it cannot change; anything else is copied, and null
		// elements make the copy fail.
		return keys instanceof KeyList ? (KeyList) keys : new KeyList(ImmutableList.copyOf(keys));
	}

	@CheckForNull
	public static KeyList copyOrNull(@Nullable final Iterable<Integer> keys) {
		if (keys == null) {
			return null;
		}
		else {
			final List<Integer> k = copyOf(keys);
			// Null and empty input both give null; the second copyOf returns k unchanged because k
			// is already a KeyList.
			return k.isEmpty() ? null : copyOf(k);
		}
	}

	@Nonnull
	public static KeyList parse(final Readable input) {
		return parse(DECIMAL_RADIX, input);
	}

	@Nonnull
	public static KeyList parse(final int radix, final Readable input) {
		try (Scanner s = new Scanner(input)) {

			final ImmutableList.Builder<Integer> ints = ImmutableList.builder();

			// Reading stops at the first token that is not an integer in the radix and ignores the
			// rest, so "1 2 x 3" gives 1, 2. Closing the Scanner also closes the input if it is
			// Closeable.
			while (s.hasNextInt(radix)) {
				ints.add(s.nextInt(radix));
			}

			return copyOf(ints.build());
		}
	}

	private static class SerializedForm implements Serializable {

		@Constant
		private static final long serialVersionUID = 1L;

		private final int[] elements;

		private SerializedForm(final int[] elements) {
			this.elements = elements;
		}

		private Object readResolve() {
			return new KeyList(this);
		}
	}

	@Nonnull
	protected Object writeReplace() {
		return new SerializedForm(Ints.toArray(this.keys));
	}
}
