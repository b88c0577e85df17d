package ch.ipi.esv.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;

/**
 * Very simple utility which does synchronously run some tasks via
 * {@link ProcessBuilder#start() java task execution}. It will raise exceptions if the task cannot be started.
 */
public class ExecuteUtil {

    private ExecuteUtil() {
        // not instantiable
    }

    /**
     * Executes the given command and it's arguments using java task execution. The resulting stdout will be returned as
     * {@link CharBuffer char buffer} which was decoded using {@code UTF-8}, stderr is not taken into account.
     * @param cmdAndArgs first argument is the command and the rest is tokenized into the arguments
     * @return the stdout of the spawned processes decoded using {@code UTF-8}
     * @throws IOException if an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted while waiting for the process
     * @see ProcessBuilder#start()
     */
    public static CharBuffer execute(final String... cmdAndArgs) throws IOException, InterruptedException {
        final Process proc = new ProcessBuilder(cmdAndArgs).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (final InputStream output = proc.getInputStream()) {
            final CharBuffer stdout = EncodingUtil.UTF8.decode(BufferUtil.toBuffer(output, false));
            proc.waitFor();

            return stdout;
        }
    }

}
