/*
 * Checks the entry, exit and debug messages that LogUtil writes. It captures the events of a
 * logback logger in a ListAppender and compares their formatted texts. The appender is attached
 * before each test and detached after it, so captured events do not carry over between tests.
 */
package ch.ipi.esv.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Entry and exit messages of {@link LogUtil}.
 */
class LogUtilTest {

    private final Logger logger = (Logger) LoggerFactory.getLogger(LogUtilTest.class);
    private final ListAppender<ILoggingEvent> events = new ListAppender<>();

    @BeforeEach
    void attach() {
        // A ListAppender records events only once it has been started; without this call the list
        // stays empty.
        events.start();
        logger.addAppender(events);
        // DEBUG is required because the second test shows that at INFO none of these calls produce
        // a message.
        logger.setLevel(Level.DEBUG);
    }

    @AfterEach
    void detach() {
        logger.detachAppender(events);
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ILoggingEvent event : events.list) {
            messages.add(event.getFormattedMessage());
        }
        return messages;
    }

    @Test
    void enteringAndExiting() {
        LogUtil.entering(logger, "find", "a", null);
        LogUtil.enteringWithParams(logger, "find", 1, null, "x");
        LogUtil.exiting(logger, "find", 42);
        // The value 2,500,000 ns is expected to print as "2 ms", while 999 ns on the next line
        // stays in ns; the extra "r" argument is printed after the bracket.
        LogUtil.exitingWithDuration(logger, "find", 2_500_000L);
        LogUtil.exitingWithDuration(logger, "find", 999L, "r");
        // A null argument produces no message: of these two calls, only "value 5" is expected.
        LogUtil.debug(logger, "value {}", null);
        LogUtil.debug(logger, "value {}", 5);
        assertEquals(List.of("ENTRY find(a, null)", "ENTRY find(1, null, x)", "find RETURN [> 42",
                "find RETURN [2 ms>", "find RETURN [999 ns> r", "value 5"), messages());
    }

    @Test
    void nothingBelowDebug() {
        logger.setLevel(Level.INFO);
        LogUtil.entering(logger, "find");
        LogUtil.exitingExceptionally(logger, "find", new IllegalStateException());
        assertEquals(List.of(), messages());
    }
}
