/*
 * Checks the trail analyzers: LoggingTreeFormatter's indented log text, CSVTreeFormatter's dated
 * CSV files, and Analyzers.createAnalyzer. createAnalyzer builds an analyzer from either an
 * analyzer class name or the name of a Guice module that binds Trail.Analyzer. The trails come
 * from a StackTrailManager and are passed to each analyzer directly.
 */
package ch.ipi.esv.util.performance.trail.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.performance.trail.Milestone;
import ch.ipi.esv.util.performance.trail.StackTrailManager;
import ch.ipi.esv.util.performance.trail.Trail;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.inject.AbstractModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzersTest {
  private final StackTrailManager manager = new StackTrailManager();

  /** START_0, A, START_1, B, FINISH_1, FINISH_0 */
  private Trail nestedTrail() {
    manager.start();
    Milestone.valueOf("A").hit();
    // record opens and closes a level-1 trail inside the open level-0 one, which integrates it.
    manager.record("B");
    return manager.finish();
  }

  @Test
  void loggingTreeFormatterLogsAnIndentedTreeOnlyAtDebug() {
    // A new LoggerContext keeps this logger separate from the global logback configuration.
    Logger log = new LoggerContext().getLogger("trails");
    ListAppender<ILoggingEvent> events = new ListAppender<>();
    events.start();
    log.addAppender(events);
    Trail t = nestedTrail();

    log.setLevel(Level.INFO);
    // At INFO the formatter logs nothing.
    new LoggingTreeFormatter(log).analyzeTrail(t);
    assertTrue(events.list.isEmpty());

    log.setLevel(Level.DEBUG);
    new LoggingTreeFormatter(log).analyzeTrail(t);
    // The whole tree is a single event split into lines; the first line is not checked, and each
    // nesting level adds one leading space.
    String[] lines = events.list.get(0).getFormattedMessage().split("\\R");
    assertTrue(lines[1].startsWith("START_0 [Trail Total: "), lines[1]);
    // Each milestone line names the previous milestone and the current one, followed by the time
    // between them.
    assertTrue(lines[2].startsWith(" A [START_0 -> A: "), lines[2]);
    assertTrue(lines[3].startsWith(" START_1 [A -> START_1: ") && lines[3].contains("[Sub Trail Duration: "), lines[3]);
    assertTrue(lines[4].startsWith("  B [START_1 -> B: "), lines[4]);
    assertTrue(lines[5].startsWith(" FINISH_1 [B -> FINISH_1: "), lines[5]);
    // An empty line follows the close of the nested trail.
    assertEquals("", lines[6]);
    assertTrue(lines[7].startsWith("FINISH_0 [FINISH_1 -> FINISH_0: "), lines[7]);
  }

  @Test
  void csvTreeFormatterWritesOneLinePerMilestoneIntoTheDaysFolder(@TempDir File dir) throws Exception {
    new CSVTreeFormatter(dir).analyzeTrail(nestedTrail());
    new CSVTreeFormatter(dir).analyzeTrail(nestedTrail()); // in the same second: a file of its own

    // Both files end up in a single folder named year_month_day.
    File[] days = dir.listFiles();
    assertEquals(1, days.length);
    assertTrue(days[0].getName().matches("\\d{4}_\\d\\d_\\d\\d"), days[0].getName());
    File[] csvs = days[0].listFiles();
    assertEquals(2, csvs.length);
    List<String> lines = Files.readAllLines(csvs[0].toPath(), StandardCharsets.UTF_8);
    // Seven lines for six milestones; the first line is not checked.
    assertEquals(7, lines.size());
    assertTrue(lines.get(1).startsWith("0;START_0;[Trail Total: "), lines.get(1));
    // Fields are separated by semicolons: nesting level, milestone name, the step from the
    // previous milestone, a number, and for a nested start the sub-trail duration.
    assertTrue(lines.get(3).matches("1;START_1;\\[A -> START_1: .* ms\\] ;[\\d.,]+; \\[Sub Trail Duration: .*\\];"),
        lines.get(3));
    assertTrue(lines.get(6).startsWith("0;FINISH_0;"), lines.get(6));
  }

  /** Module naming the analyzer to use. */
  public static class LoggingModule extends AbstractModule {
    @Override
    protected void configure() {
      // Binding Trail.Analyzer lets createAnalyzer build a LoggingTreeFormatter from this module's
      // class name.
      bind(Trail.Analyzer.class).to(LoggingTreeFormatter.class);
    }
  }

  @Test
  void createAnalyzerFromAnAnalyzerOrAModuleClassName() {
    assertInstanceOf(CSVTreeFormatter.class, Analyzers.createAnalyzer(CSVTreeFormatter.class.getName()));
    assertInstanceOf(LoggingTreeFormatter.class, Analyzers.createAnalyzer(LoggingModule.class.getName()));

    // A class that is neither an analyzer nor a module, or a name with no class behind it, gives
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> Analyzers.createAnalyzer(String.class.getName()));
    assertThrows(IllegalArgumentException.class, () -> Analyzers.createAnalyzer("no.such.Analyzer"));
    // abstract: cannot be instantiated
    assertThrows(IllegalArgumentException.class, () -> Analyzers.createAnalyzer(AbstractTreeFormatter.class.getName()));
  }
}
