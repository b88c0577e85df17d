package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation event handler that logs and records every event.
 * 
 * Features:
 * 
 * - Events above warning are logged on info level, warnings on debug level.
 * <p />
 * 
 * - Processing stops once the maximum number of errors is reached.
 * <p />
 * 
 * - In fail-fast mode processing stops on the first failing event.
 * <p />
 * 
 * - If 'onlyFailFatal' is set, only fatal errors count as failures, otherwise
 * errors and fatal errors do.
 * <p />
 * 
 * {@link #getFailureMessage()} reports the recorded events together with the
 * first linked exception if any failure was seen.
 */
@Slf4j
public class IPIValidationEventHandler implements ValidationEventHandler {

  /**
   * The tunables are read once, when the class is loaded. The defaults are: only fatal errors
   * fail, 64 errors stop processing, and location parts are cut at 2048 characters.
   */
  private static final boolean ONLY_FAIL_FATAL = //
  Tunables.getBoolean(IPIValidationEventHandler.class, "only_fail_fatal",
      true);

  private static final int MAX_ERRORS_COUNT = //
  Tunables.getInteger(IPIValidationEventHandler.class, "max_errors",
      64);

  private static final int MAX_LOCATION_STR_LEN = //
  Tunables.getInteger(IPIValidationEventHandler.class,
      "max_location_str_len", 2048);

  /** Severity of a validation event. */
  public enum Severity {
    WARN, ERROR, FATAL;
  }

  //
  // list of seen events (used for failing in the end)
  //

  private final List<Tuple2<Severity, String>> events = Lists.newLinkedList();

  private boolean onlyFailFatal = ONLY_FAIL_FATAL;

  //
  // toggled if we want to abort the I/O process
  //

  private boolean failFast = false;

  /** Errors still tolerated before processing stops. */
  private int errorsRemaining = MAX_ERRORS_COUNT;

  /** The first linked exception, if any. */
  @CheckForNull
  private Throwable firstLinkedException;

  public boolean isFailFast() {
    return this.failFast;
  }

  /** If true, processing stops on the first failing event. */
  public void setFailFast(boolean failFast) {
    this.failFast = failFast;
  }

  public boolean isOnlyFailFatal() {
    return this.onlyFailFatal;
  }

  public void setOnlyFailFatal(boolean onlyFailFatal) {
    this.onlyFailFatal = onlyFailFatal;
  }

  @Override
  public boolean handleEvent(ValidationEvent event) {
    final Severity s = severity(event);
    final String m = message(s, event);
    final Optional<Throwable> e = //
    Optional.fromNullable(event.getLinkedException());

    // Warnings are logged at debug level and never count toward the error limit.
    if (e.isPresent()) {
      final Throwable cause = e.get();
      if (aboveWarn(s)) {
        registerError(cause);
        log.info(m, cause);
      } else {
        log.debug(m, cause);
      }
    } else {
      if (aboveWarn(s)) {
        registerError(null);
        log.info(m);
      } else {
        log.debug(m);
      }
    }

    // register event
    events.add(Tuples.pair(s, m));

    //
    // return if parsing should continue
    //

    return shouldContinue(s);
  }

  //
  // internal
  //

  private void registerError(@Nullable Throwable cause) {
    // Every ERROR and FATAL event decrements this count, even when onlyFailFatal means errors do
    // not count as failures. With the default of 64, the 64th such event brings the count to 0 and
    // stops processing.
    errorsRemaining--;

    if ((cause != null) && (firstLinkedException == null)) {
      firstLinkedException = cause;
    }
  }

  protected boolean shouldContinue(Severity s) {

    // The error limit is checked first, so it also stops processing when fail-fast is off.
    if (errorsRemaining < 1) {
      return false;
    }

    if (!failFast) {
      return true;
    }

    // In fail-fast mode, warnings never stop processing. With onlyFailFatal, only FATAL stops it;
    // otherwise ERROR and FATAL both do.
    return onlyFailFatal ? !aboveError(s) : !aboveWarn(s);
  }

  //
  // error message (used by Bindings to fail after processing)
  //

  @Nonnull
  public Optional<Tuple2<String, Throwable>> getFailureMessage() {
    for (final Tuple2<Severity, String> event : events) {
      final Severity s = event.getFirst();
      // The whole event list is reported once any event counts as a failure. The linked exception
      // may come from an event that does not count as a failure, or it may be null.
      if (onlyFailFatal ? aboveError(s) : aboveWarn(s)) {
        return Optional.of(Tuples.pair(events.toString(), firstLinkedException));
      }
    }
    return Optional.absent();
  }

  //
  // formatting
  //

  private static String message(Severity s, ValidationEvent event) {
    final StringBuffer msg = new StringBuffer();

    final Optional<String> m = Optional.fromNullable(event.getMessage());
    if (m.isPresent()) {
      msg.append(m.get());
      msg.append(' ');
    }

    msg.append("[severity: ");
    msg.append(s);
    msg.append(" location: [");
    formatLocation(msg, event.getLocator());
    msg.append("]]");

    return msg.toString();
  }

  @Nonnull
  private static Severity severity(ValidationEvent e) {
    switch (e.getSeverity()) {
      case ValidationEvent.WARNING:
        return Severity.WARN;

      case ValidationEvent.ERROR:
        return Severity.ERROR;

      case ValidationEvent.FATAL_ERROR:
        return Severity.FATAL;

      default:
        // This is thrown for any severity other than the three ValidationEvent constants, whether
        // or not assertions are enabled.
        throw new AssertionError("unknown severity");
    }
  }

  private static boolean aboveWarn(Severity s) {
    // This is true for ERROR and FATAL.
    return !Severity.WARN.equals(s);
  }

  private static boolean aboveError(Severity s) {
    // This is true only for FATAL.
    return !Severity.ERROR.equals(s) && aboveWarn(s);
  }

  private static <A extends Appendable> A formatLocation(A tgt,
      @Nullable ValidationEventLocator loc) {
    try {
      if (loc == null) {
        tgt.append("not available");
        return tgt;
      }

      appendToFormatLocation(tgt, "url", loc.getURL(), false, true);
      appendToFormatLocation(tgt, "offset", loc.getOffset(), false, true);
      appendToFormatLocation(tgt, "line", loc.getLineNumber(), false, true);
      appendToFormatLocation(tgt, "column", loc.getColumnNumber(), false, true);

      appendToFormatLocation(tgt, "object", loc.getObject(), true, true);
      appendToFormatLocation(tgt, "node", loc.getNode(), true, true);

      return tgt;
    } catch (IOException e) {
      // IOException only comes from the Appendable. The StringBuffer used in message never throws
      // it.
      throw Throwables.propagate(e);
    }
  }

  private static <A extends Appendable> A appendToFormatLocation(A tgt, String label,
      @Nullable Object value, boolean usePrettyPrint, boolean skipNullOrNegative) {

    // The locator uses -1 for an unavailable offset, line or column. equals(-1) matches only an
    // Integer -1.
    if (skipNullOrNegative && ((value == null) || value.equals(-1))) {
      return tgt;
    }

    try {
      tgt.append(label);
      tgt.append(": ");

      try {
        if (usePrettyPrint && (value != null)) {
          // abbreviate cuts longer text to the limit, ending in "...". For example, with the 2048
          // default, 3000 characters become 2045 characters plus "...".
          tgt.append(StringUtils.abbreviate(PrettyPrintObject.str(value),
              MAX_LOCATION_STR_LEN));
        } else {
          tgt.append(StringUtils.abbreviate(Objects.toString(value),
              MAX_LOCATION_STR_LEN));
        }
      } catch (RuntimeException e) {
        tgt.append('<');
        tgt.append(e.toString());
        tgt.append('>');
      }

      tgt.append(" ");
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
    return tgt;
  }

}
