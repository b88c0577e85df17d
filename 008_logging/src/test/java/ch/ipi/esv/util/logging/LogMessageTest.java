/*
 * Checks the LogMessage enum: ID numbers and their L-prefixed texts, conversion to GlobalException
 * with I18N key, arguments and cause, and logging at each level. A ListAppender is attached to
 * this test's logback logger before each test and detached after it, and collects the events for
 * inspection.
 */
package ch.ipi.esv.util.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.GlobalCause;
import ch.ipi.esv.util.global.GlobalException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Log messages: their IDs, their exceptions and what they log.
 */
class LogMessageTest {

    /**
     * Cast to logback's Logger so that appenders and levels can be set; this needs logback as the
     * SLF4J binding.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger(LogMessageTest.class);
    private final ListAppender<ILoggingEvent> events = new ListAppender<>();

    @BeforeEach
    void attach() {
        // A ListAppender records nothing until it is started.
        events.start();
        logger.addAppender(events);
        // INFO drops the debug call in the logging test.
        logger.setLevel(Level.INFO);
    }

    @AfterEach
    void detach() {
        // Detaching keeps the events of one test out of the next.
        logger.detachAppender(events);
    }

    @Test
    void idsAndMessages() {
        assertEquals(3, LogMessage.ID_3.getID());
        // The arguments fill the placeholders in order.
        assertEquals("L0003: The object o in method m is null.", LogMessage.ID_3.getFormattedMessage("o", "m"));
        assertEquals("L1000: Version violation", LogMessage.ID_1000.toString());
        assertEquals("esv.msg.object.null", LogMessage.ID_3.getI18NKey());
        // Not every message has an I18N key; ID_4 has none.
        assertNull(LogMessage.ID_4.getI18NKey());
        Set<Integer> ids = new HashSet<>();
        for (LogMessage message : LogMessage.values()) {
            assertTrue(ids.add(message.getID()), "duplicate ID " + message.getID());
            // The prefix is L plus the ID padded to four digits, so 3 gives "L0003: " and 1000
            // gives "L1000: ".
            assertTrue(message.getMessage().startsWith(String.format("L%04d: ", message.getID())), message.name());
        }
    }

    @Test
    void exceptionsCarryKeyArgumentsAndCause() {
        GlobalException e = LogMessage.ID_3.toException("o", "m");
        assertEquals("esv.msg.object.null", e.getGlobalMessage().getI18NKey());
        assertArrayEquals(new Object[] { "o", "m" }, e.getGlobalMessage().getArguments());

        // The cause is wrapped as a GlobalCause that still carries the original message.
        GlobalException withCause = LogMessage.ID_6.toException(new IllegalStateException("boom"), "run", "ISE");
        assertInstanceOf(GlobalCause.class, withCause.getCause());
        assertTrue(withCause.getCause().getMessage().contains("boom"));

        GlobalException thrown = assertThrows(GlobalException.class, () -> LogMessage.ID_2.throwException("user.home"));
        assertEquals("esv.msg.default", thrown.getGlobalMessage().getI18NKey());
    }

    @Test
    void logsAtItsLevelWithThrowableAndChecksArguments() {
        LogMessage.ID_3.warn(logger, "o", "m");
        LogMessage.ID_2.debug(logger, "below level");
        // 77 is the exception number, printed on its own line after the message and before the
        // throwable's text.
        LogMessage.ID_6.errorWithThrowable(new IllegalStateException("boom"), 77, logger, "run", "ISE");
        LogMessage.ID_3.info(logger, "only one");

        List<ILoggingEvent> list = events.list;
        // The debug call is dropped, but the info call with a missing argument adds two events, so
        // there are four in all.
        assertEquals(4, list.size(), list.toString());
        assertEquals(Level.WARN, list.get(0).getLevel());
        assertEquals("L0003: The object o in method m is null.", list.get(0).getFormattedMessage());
        assertEquals(Level.ERROR, list.get(1).getLevel());
        String error = list.get(1).getFormattedMessage();
        assertTrue(error.startsWith("L0006: The method run failed with the unexpected exception: ISE.\nException number: 77\n"),
                error);
        assertTrue(error.contains("IllegalStateException: boom"), error);
        // the wrong number of arguments is warned about before the message itself
        assertEquals("L0020: Log message L0003 has 2 placeholder(s), but got 1 argument(s)",
                list.get(2).getFormattedMessage());
        // The message with the wrong argument count is still logged at its own level, after the
        // warning.
        assertEquals(Level.INFO, list.get(3).getLevel());
    }
}
