/*
 * Checks that StacktraceFilter drops each log message containing a given text, together with the
 * stack lines that follow it. All other lines are written with the platform line separator.
 */
package ch.ipi.esv.util.logging.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Log messages holding a text are dropped by {@link StacktraceFilter}, stack lines and all.
 */
class StacktraceFilterTest {

    @Test
    void messagesHoldingTheTextAreDroppedWithTheirStackLines() throws IOException {
        // The ERROR message spans three lines and only its second line contains "IOException", yet
        // all three are expected to go; the WARN message keeps its indented stack line.
        final String log = "2024-01-02 10:00:00 INFO started\n"
                + "2024-01-02 10:00:01 ERROR lost the connection\n"
                + "java.io.IOException: reset\n"
                + "\tat a.B.c(B.java:1)\n"
                + "2024-01-02 10:00:02 WARN slow\n"
                + "\tat a.B.d(B.java:2)\n";
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        StacktraceFilter.filterStacktraces(new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)), "IOException", out);

        // Output lines end with the system line separator, not with the input's \n.
        final String nl = System.lineSeparator();
        assertEquals("2024-01-02 10:00:00 INFO started" + nl + "2024-01-02 10:00:02 WARN slow" + nl
                + "\tat a.B.d(B.java:2)" + nl, out.toString(StandardCharsets.UTF_8));
    }
}
