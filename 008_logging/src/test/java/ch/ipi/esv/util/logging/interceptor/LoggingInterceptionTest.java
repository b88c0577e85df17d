/*
 * Checks that LogWrapper and the two interceptors log what a method's Logging annotation asks for.
 * Each nested class annotates one method with a different combination of flags. Events from the
 * package's logger are captured in a ListAppender. The level is set to DEBUG before each test,
 * then reset and the MDC cleared after it. The interceptors are called directly with hand-built
 * InvocationContexts, so no container is needed.
 */
package ch.ipi.esv.util.logging.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Function;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.interceptor.InvocationContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Method logging requested by {@link Logging}, through {@link LogWrapper} and the interceptors.
 */
class LoggingInterceptionTest {

    /**
     * This is the package's logger rather than the class's, so events from any logger named below
     * the package reach the appender through inheritance.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger(LoggingInterceptionTest.class.getPackage().getName());
    private final ListAppender<ILoggingEvent> events = new ListAppender<>();

    public static class Job implements Runnable {
        int runs;
        /**
         * With only timing set, the test still expects an ENTRY line, followed by a return line
         * carrying a duration in ns or ms.
         */
        @Override @Logging(timing = true) public void run() { runs++; }
    }

    public static class Plain implements Runnable {
        @Override public void run() { }
    }

    public static class Doubler implements Function<Integer, Integer> {
        /**
         * With all three flags set, the expected lines show the argument, the result after "[>",
         * and "apply EXCEPTION" with the thrown exception attached to the event.
         */
        @Override @Logging(parameters = true, result = true, exception = true)
        public Integer apply(Integer x) {
            if (x < 0) {
                throw new IllegalArgumentException("negative");
            }
            return 2 * x;
        }
    }

    public static class Reader implements Callable<String> {
        /**
         * enter = false: for this call only "call EXCEPTION" is expected, with no ENTRY line.
         */
        @Override @Logging(enter = false, exception = true) public String call() throws IOException {
            throw new IOException("gone");
        }
    }

    public static class Service {
        @Logging(parameters = true, result = true) public String greet(String name) { return "hi " + name; }
        /**
         * This method has no annotation, so logInvoke is expected to log nothing for it.
         */
        public String plain() { return "plain"; }
    }

    @BeforeEach
    void attach() {
        events.start();
        logger.addAppender(events);
        logger.setLevel(Level.DEBUG);
    }

    @AfterEach
    void detach() {
        logger.detachAppender(events);
        // A null level makes the logger inherit its level again, so DEBUG does not outlast the
        // test.
        logger.setLevel(null);
        // Needed because the MDC test below leaves UID in place.
        MDC.clear();
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ILoggingEvent event : events.list) {
            messages.add(event.getFormattedMessage());
        }
        return messages;
    }

    @Test
    void wrappersLogWhatTheAnnotationRequests() throws Exception {
        Job job = new Job();
        Runnable wrapped = LogWrapper.withLogging(job);
        // The wrapper is a different object that delegates to the job, so the job's run count
        // still reaches 1.
        assertNotSame(job, wrapped);
        wrapped.run();
        assertEquals(1, job.runs);

        Function<Integer, Integer> doubler = LogWrapper.withLogging(new Doubler());
        assertEquals(42, doubler.apply(21));
        assertThrows(IllegalArgumentException.class, () -> doubler.apply(-1));
        assertThrows(IOException.class, () -> LogWrapper.withLogging(new Reader()).call());

        List<String> messages = messages();
        // Seven messages: two from run, two from apply(21), the entry and the exception from
        // apply(-1), and one from call.
        assertEquals(7, messages.size(), messages.toString());
        assertEquals("ENTRY run()", messages.get(0));
        // The unit depends on how long run took, so only a number followed by ns or ms is matched.
        assertTrue(messages.get(1).matches("run RETURN \\[\\d+ [nm]s>"), messages.get(1));
        assertEquals(List.of("ENTRY apply(21)", "apply RETURN [> 42", "ENTRY apply(-1)", "apply EXCEPTION",
                "call EXCEPTION"), messages.subList(2, 7));
        // Index 5 is the "apply EXCEPTION" event; its throwable proxy carries the original
        // message.
        assertEquals("negative", events.list.get(5).getThrowableProxy().getMessage());
    }

    @Test
    void unannotatedOrNotDebuggingIsNotWrapped() {
        Plain plain = new Plain();
        // An object without a Logging annotation is returned as the same instance.
        assertSame(plain, LogWrapper.withLogging(plain));
        // At INFO even an annotated object is returned unwrapped.
        logger.setLevel(Level.INFO);
        Job job = new Job();
        assertSame(job, LogWrapper.withLogging(job));
    }

    @Test
    void interceptorsLogAndCleanTheMDC() throws Exception {
        Service service = new Service();
        Method greet = Service.class.getMethod("greet", String.class);
        Method plain = Service.class.getMethod("plain");
        LoggingInterceptor logging = new LoggingInterceptor();
        assertEquals("hi Bo", logging.logInvoke(context(greet, new Object[] { "Bo" }, () -> service.greet("Bo"))));
        assertEquals("plain", logging.logInvoke(context(plain, new Object[0], service::plain)));
        assertEquals(List.of("ENTRY greet(Bo)", "greet RETURN [> hi Bo"), messages());

        MDC.put("UID", "1");
        // withCleanMDC is expected to hide UID during the call and to remove TEMP afterwards,
        // leaving only UID=1.
        Object inner = new MDCCleaning().withCleanMDC(context(plain, new Object[0], () -> {
            assertNull(MDC.get("UID"));
            MDC.put("TEMP", "x");
            return "done";
        }));
        assertEquals("done", inner);
        assertEquals(Map.of("UID", "1"), MDC.getCopyOfContextMap());
    }

    /**
     * Builds an InvocationContext whose proceed runs the given callable. Target, timer and
     * constructor are null, parameter changes are ignored, and each call to getContextData returns
     * a new empty map.
     */
    private static InvocationContext context(Method method, Object[] parameters, Callable<Object> proceed) {
        return new InvocationContext() {
            @Override public Object getTarget() { return null; }
            @Override public Object getTimer() { return null; }
            @Override public Method getMethod() { return method; }
            @Override public Constructor<?> getConstructor() { return null; }
            @Override public Object[] getParameters() { return parameters; }
            @Override public void setParameters(Object[] params) { }
            @Override public Map<String, Object> getContextData() { return new HashMap<>(); }
            @Override public Object proceed() throws Exception { return proceed.call(); }
        };
    }
}
