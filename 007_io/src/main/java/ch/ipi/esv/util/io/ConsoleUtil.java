package ch.ipi.esv.util.io;

import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;

import java.io.Console;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpful methods for doing I/O on the console, also supporting "console" in sandboxed contexts.
 */
public class ConsoleUtil {

    /** key of thread-local bindings for stdout */
    public static final String OUT = "*out*";

    /** key of thread-local bindings for stderr */
    public static final String ERR = "*err*";

    /** key of thread-local bindings for stdin */
    public static final String IN = "*in*";

    private ConsoleUtil() {
        // not instantiable
    }

    /**
     * Returns a {@link PrintWriter printer} which is to be used as substitute in place of "stdout". A thread-local
     * binding under {@link #OUT} has precedence for finding a printer which is to be returned. If there is no such
     * binding, then this method returns the {@link java.io.Console console} if there is one present, otherwise it will
     * construct a {@code PrintWriter} from stdout (by encoding the output using UTF-8).
     * @return a printer which can be used as local substitute for "stdout"
     */
    @Nonnull
    public static PrintWriter consoleOrStdOut() {
        // A thread-local binding wins over the console and over System.out.
        final PrintWriter dynamic = dynamic(OUT);
        if (null != dynamic) {
            return dynamic;
        }

        // System.console() is null when there is no interactive terminal, for example when output
        // is redirected.
        final Console c = System.console();
        // The System.out fallback is wrapped afresh on every call.
        return (null == c) ? fromStream(System.out) : c.writer();
    }

    /**
     * This method first tries to find a thread-local binding under {@link #ERR} and if this is not set it will return
     * a printer for "stderr".
     * @return a printer which can be used as local substitute for "stderr" (never {@code null})
     */
    @Nonnull
    public static PrintWriter stdErr() {
        final PrintWriter dynamic = dynamic(ERR);
        // Falls back to System.err, encoded as UTF-8 with autoflush on.
        return (null == dynamic) ? fromStream(System.err) : dynamic;
    }

    /**
     * This method first tries to find a thread-local binding under {@link #IN} and if this is not set it will return
     * {@link System#in} for "stdin". Note that there is no "special" handling in place for the console as with
     * {@link #consoleOrStdOut()} or {@link #stdErr()}.
     * @return an input stream which can be used as local substitute for "stdin" (never {@code null})
     */
    @Nonnull
    public static InputStream stdIn() {
        // A binding under IN that is not an InputStream is ignored, and System.in is used instead.
        final Object in = ThreadBindings.get(IN);
        return (in instanceof InputStream) ? (InputStream) in : System.in;
    }

    /**
     * Returns a {@code PrintWriter} via introspection of the thread-local bindings. The binding's value will be wrapped
     * into the {@code PrintWriter} interface.
     * @param key key of the binding in the thread-locally bound bindings
     * @return a {@code PrintWriter stream} or {@code null} if no binding will be found or if there is a object of a
     *         different type bound
     * @see ThreadBindings#get(String)
     */
    @CheckForNull
    private static PrintWriter dynamic(final String key) {
        final Object out = ThreadBindings.get(key);
        // A null binding casts to null, so "no binding" and "already a PrintWriter" share this
        // return.
        if ((null == out) || (out instanceof PrintWriter)) {
            return (PrintWriter) out;
        }

        // Writers, StringBuilders and other Appendables are adapted into a PrintWriter here.
        if (out instanceof Appendable) {
            return fromWriter(CharStreams.asWriter((Appendable) out));
        }
        if (out instanceof Writer) {
            return fromWriter((Writer) out);
        }
        if (out instanceof OutputStream) {
            return fromStream((OutputStream) out);
        }
        // Bindings of any other type are treated as absent, so callers fall back to the real
        // stream.
        return null;
    }

    /**
     * Converts a {@code Writer} into a {@code PrintWriter} if it is not already one.
     * @param w a writer
     * @return a {@code PrintWriter} having the same output as {@code w} (guaranteed to be an instance of
     *         {@code PrintWriter})
     */
    @Nonnull
    private static PrintWriter fromWriter(final Writer w) {
        // An existing PrintWriter is passed through unchanged, so output is not wrapped twice.
        return (w instanceof PrintWriter) ? (PrintWriter) w : new PrintWriter(w);
    }

    /**
     * Converts an {@code OutputStream} into a {@code PrintWriter} which is set to flush every line (ie. autoflush
     * enabled). The streams data is written using
     * {@link EncodingUtil#UTF8 UTF-8}.
     * @param os an output byte stream
     * @return a {@code PrintWriter} with the same output like {@code os}
     */
    @Nonnull
    private static PrintWriter fromStream(final OutputStream os) {
        // Autoflush is on, so println, printf and format push output to os at once.
        return new PrintWriter(new OutputStreamWriter(os, EncodingUtil.UTF8), true);
    }

    /**
     * Runs the specified runnable {@code r} with top-level thread-local bindings for the root streams, if the specified
     * parameter {@code in out err} are {@code non-null}.
     * @param in the stream for "stdin" (nullable)
     * @param out the stream for "stdout" (nullable)
     * @param err the stream for "stderr" (nullable)
     * @param r the runnable which is to be run with dynamic root bindings in place
     * @param <O> the type of the out stream
     * @param <E> the type of the err stream
     * @return a tuple containing the specified {@code out} and {@code err} parameter streams (non-null)
     * @see ThreadBindings#withBindings(java.util.Map, Runnable)
     */
    @Nonnull
    public static <O, E> Tuple2<O, E> withThreadBindings(@Nullable final InputStream in, @Nullable final O out,
            @Nullable final E err, final Runnable r) {
        // The given streams are bound only while r runs.
        ThreadBindings.withBindings(bindings(in, out, err), r);
        // Returns the very objects passed in, so a caller can read what a StringWriter collected,
        // for example.
        return Tuples.pair(out, err);
    }

    /**
     * Runs the specified callable {@code c} with top-level thread-local bindings for the root streams, if the specified
     * {@code in out err} are
     * non-null.
     * @param in the stream for "stdin" (nullable)
     * @param out the stream for "stdout" (nullable)
     * @param err the stream for "stderr" (nullable)
     * @param c the callable callback which is to be called with the specified bindings in place
     * @param <O> the type of the out stream
     * @param <E> the type of the err stream
     * @param <T> the type parameter of the callables return type
     * @return a triple containing the specified {@code out} and {@code err} parameter streams (non-null) and the return
     *         value of the callable
     * @throws Exception let exceptions from the callable escalate
     * @see ThreadBindings#withBindings(java.util.Map, java.util.concurrent.Callable)
     */
    @Nonnull
    public static <O, E, T> Tuple3<O, E, T> withThreadBindings(@Nullable final InputStream in, @Nullable final O out,
            @Nullable final E err, final Callable<T> c)
            throws Exception {
        // If the callable throws, the exception passes through and no triple is built.
        return Tuples.triple(out, err, ThreadBindings.withBindings(bindings(in, out, err), c));
    }

    @Nonnull
    private static <O, E> Map<String, Object> bindings(@Nullable final InputStream in, @Nullable final O out,
            @Nullable final E err) {
        // ImmutableMap rejects null values, so each stream is added only when given.
        final ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
        if (null != in) {
            b.put(IN, in);
        }
        if (null != out) {
            b.put(OUT, out);
        }
        if (null != err) {
            b.put(ERR, err);
        }
        return b.build();
    }

}
