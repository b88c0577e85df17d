/*
 * Holds an immutable, random-access list of UUIDs. At construction it either keeps a plain
 * immutable copy or, once the list reaches a configurable size, stores each UUID as two longs in
 * parallel arrays. All factories funnel into the private constructor, and copyOf returns an
 * existing instance instead of copying it. parse scans text line by line for dashed or 32-digit
 * hex UUIDs, optionally framed by prefix and postfix regexes. Serialization always writes the
 * compact form, and reading it back goes through the constructor again, so the size rule is
 * reapplied.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.Constant;

import com.google.common.base.Function;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * Object to collect keys (UUIDs) as {@link List}.
 * */
public class UUIDKeyList extends ForwardingList<UUID> implements RandomAccess, Serializable {

    /**
     * Extractor function which calls {@code copyOf(Iterable)}.
     * */
    public static final Function<Iterable<UUID>, UUIDKeyList> COPY_OF = Fun.extractor(MethodHandles.lookup(), Iterable.class, UUIDKeyList.class, "copyOf").buildUnchecked();

    /**
     * Size threshold from which a compressed UUID list is used instead of a plain UUID list.
     * */
    protected static final int DEFAULT_COMPRESSION_THRESHOLD = 3 * Integer.BYTES;

    private static final long serialVersionUID = 1312374839L;

    /**
     * Read once at class load. With the default of 3 * Integer.BYTES, a list of 12 or more UUIDs
     * is stored compressed and a list of 11 stays an ImmutableList.
     */
    private static final int COMPRESS_THRESHOLD = Tunables.getInteger(UUIDKeyList.class, "compress_threshold", DEFAULT_COMPRESSION_THRESHOLD);

    /**
     * Matches either the dashed 8-4-4-4-12 form or 32 hex digits without dashes, in either letter
     * case. Both forms land in the named group uuid, which parse reads back.
     */
    private static final String UUID_REGEXP = "(?<uuid>\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}|\\p{XDigit}{32})";

    private static final Pattern UUID_PATTERN = Pattern.compile(UUID_REGEXP);

    private final List<UUID> keys;

    private UUIDKeyList(List<UUID> keys) {
        Validate.notNull(keys);
        // The comparison is >=, so a list exactly at the threshold is compressed. A
        // CompressedUUIDList passed in, as readResolve does, is reused by create rather than
        // copied.
        final boolean compress = keys.size() >= COMPRESS_THRESHOLD;
        this.keys = compress ? CompressedUUIDList.create(keys) : ImmutableList.copyOf(keys);
    }

    @Override
    protected List<UUID> delegate() {
        return keys;
    }

    /**
     * Constructor with {@code UUID} array.
     * */
    @Nonnull
    public static UUIDKeyList of(UUID... keys) {
        return copyOf(Arrays.asList(keys));
    }

    /**
     * Constructor with another {@link Iterable} of {@code UUID}s.
     * */
    @Nonnull
    public static UUIDKeyList copyOf(Iterable<UUID> keys) {
        // An existing UUIDKeyList is returned as is because it cannot change. Any other iterable
        // is snapshotted first, and ImmutableList.copyOf throws NullPointerException on a null
        // element.
        return keys instanceof UUIDKeyList ? (UUIDKeyList)keys : new UUIDKeyList(ImmutableList.copyOf(keys));
    }

    /**
     * Constructor with another {@link Iterable} of {@code UUID}s or null.
     * */
    @CheckForNull
    public static UUIDKeyList copyOrNull(@Nullable final Iterable<UUID> keys) {
        if (keys == null) {
            return null;
        }
        final List<UUID> k = copyOf(keys);
        // Null input and an empty list both yield null. Otherwise the second copyOf returns k
        // itself, since k is already a UUIDKeyList.
        return k.isEmpty() ? null :copyOf(k);
    }

    /**
     * Parse a {@link Readable}'s character stream to collect {@link UUID}s.
     * */
    @Nonnull
    public static UUIDKeyList parse(Readable input) {
        return parse("", "", input);
    }

    /**
     * Parse a {@link Readable}'s character stream to collect {@link UUID}s with pre- postfixes.
     * */
    @Nonnull
    public static UUIDKeyList parse(String prefixPattern, String postfixPattern, Readable input) {
        final Pattern p = pattern(prefixPattern, postfixPattern);
        // Closing the Scanner at the end also closes input when input is Closeable.
        try (final Scanner s = new Scanner(input)) {
            final ImmutableList.Builder<UUID> ids = ImmutableList.builder();
            while (s.hasNextLine()) {
                // findInLine searches only up to the next line separator. The inner loop therefore
                // collects every match on the current line before nextLine skips the rest of that
                // line.
                String match = s.findInLine(p);
                while (match != null) {
                    final String u = toMatcher(s.match(), match, p).group("uuid");
                    // The 32-digit form is split into two 16-digit halves, and the first half
                    // becomes the most significant bits. parseUnsignedLong is needed because a
                    // half such as ffffffffffffffff exceeds Long.MAX_VALUE. The dashed form goes
                    // through UUID.fromString.
                    ids.add(u.length() == 32 ? new UUID(Long.parseUnsignedLong(u.substring(0, 16), 16), Long.parseUnsignedLong(u.substring(16), 16)) : UUID.fromString(u));
                    match = s.findInLine(p);
                }
                if (s.hasNextLine()) {
                    s.nextLine();
                }
            }
            return copyOf(ids.build());
        }
    }

    @Nonnull
    private static Pattern pattern(String prefix, String postfix) {
        return "".equals(prefix) && "".equals(postfix) ? UUID_PATTERN : Pattern.compile(prefix + UUID_REGEXP + postfix);
    }

    @Nonnull
    private static Matcher toMatcher(MatchResult match, String fullMatch, Pattern p) {
        // Scanner.match() only promises a MatchResult. If it is not a Matcher, the matched text is
        // searched again with p so the uuid group can be read by name.
        if (match instanceof Matcher) {
            return (Matcher) match;
        } else {
            final Matcher m =  p.matcher(fullMatch);
            m.find();
            return m;
        }
    }

    /**
     * Stores UUID i as msbs[i] and lsbs[i]. get builds a new UUID on every call, so callers
     * receive equal but not identical instances.
     */
    private static class CompressedUUIDList extends AbstractList<UUID> implements RandomAccess, Serializable {

        @Constant
        private static final long serialVersionUID = 1L;

        private final long[] msbs;
        private final long[] lsbs;

        private CompressedUUIDList(Iterable<UUID> uuids) {
            int i = 0;
            // The iterable is counted first and then traversed, so it must yield the same elements
            // both times.
            final int n = Iterables.size(uuids);
            final long[] m = new long[n];
            final long[] l = new long[n];
            for (final UUID uuid : uuids) {
                m[i] = uuid.getMostSignificantBits();
                l[i] = uuid.getLeastSignificantBits();
                i++;
            }
            msbs = m;
            lsbs = l;
        }

        @Nonnull
        public static CompressedUUIDList create(Iterable<UUID> keys) {
            return keys instanceof CompressedUUIDList ? (CompressedUUIDList)keys : new CompressedUUIDList(keys);
        }

        @Override
        public int size() {
            return msbs.length;
        }

        @Override
        public UUID get(int index) {
            return new UUID(msbs[index], lsbs[index]);
        }

        /**
         * After deserialization the compact form is wrapped back into a UUIDKeyList, whose
         * constructor reapplies COMPRESS_THRESHOLD. With the default threshold, a 5-element list
         * becomes an ImmutableList again.
         */
        private Object readResolve() {
            return new UUIDKeyList(this);
        }
    }

    @Nonnull
    protected Object writeReplace() {
        // Every UUIDKeyList is written in the two-array form, whatever its in-memory
        // representation.
        return keys instanceof CompressedUUIDList ? keys : new CompressedUUIDList(keys);
    }
}
