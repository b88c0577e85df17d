package ch.ipi.esv.util.type.builder;

import ch.ipi.esv.util.type.MultiCauses;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * More safe form of builds. If construction of many objects is needed it is
 * rather disheartening to see only the first of many construction failures. To
 * avoid this there is an entry point to controlled (and nested) safe building
 * of objects where failure causes are collected for later use.
 * 
 */
public class SafeConstruction {

  private static final String MSG_STACK_NOT_CONSISTENT = "safe construction stack is not consistent.";

  /*
   * Thread local stack of the currently open construction groups, held by weak
   * references. A group that is no longer reachable makes the stack
   * inconsistent and produces an error on access.
   */
  private static final ThreadLocal<Deque<WeakReference<Construction>>> STACK = new ThreadLocal<Deque<WeakReference<Construction>>>() {

    @Override
    protected Deque<WeakReference<Construction>> initialValue() {
      return new LinkedList<>();
    }

  };

  private SafeConstruction() {}

  /**
   * Only a weak reference is stored, so the caller must keep the group reachable until it is
   * closed; once collected, the next peek or pop throws AssertionError.
   */
  private static void push(final Construction construction) {
    final WeakReference<Construction> weak = new WeakReference<>(construction);
    STACK.get().push(weak);
  }

  private static Construction peek() {
    // With no open group the deque yields null and this throws NullPointerException, so reporting
    // a failure needs an enclosing begin() on the same thread.
    final Construction c = STACK.get().peek().get();
    ensureGroupAvailable(c);
    return c;
  }

  private static Construction pop() {
    try {
      // Popping an empty stack is turned into the consistency AssertionError.
      final Construction c = STACK.get().pop().get();
      ensureGroupAvailable(c);
      return c;
    } catch (final NoSuchElementException e) {
      throw new AssertionError(MSG_STACK_NOT_CONSISTENT, e);
    }
  }

  private static void ensureGroupAvailable(final Construction construction)
      throws AssertionError {
    if (null == construction) throw new AssertionError(MSG_STACK_NOT_CONSISTENT);
  }

  /**
   * Open a new construction group and make it the current group of this
   * thread. Failures are reported to the currently open group.
   * 
   */
  public static Construction begin() {
    // Groups are per thread and must be closed in reverse order of opening, normally through
    // check().
    final Construction group = new Construction();
    push(group);
    return group;
  }

  /**
   * Close the most recently opened construction group. The given group must be
   * that group.
   * 
   * @param group
   *          of open construction that shall be finished
   * @throws AssertionError
   *           in case the group is not the most recently opened group.
   */
  private static void close(final Construction group) {
    // The top entry is removed before the comparison, so a mismatch still drops the most recent
    // group from the stack.
    final Construction expected = pop();
    if (group != expected) throw new AssertionError(MSG_STACK_NOT_CONSISTENT);
  }

  /**
   * Check whether the given value is null. If the given value is null, fail the
   * construction and return null instead. If the value is not null then return
   * the value. This method allows for building and accumulation of failures and
   * likely allows for optimizations when using wrapper objects to process calls
   * to build (data inlining, builder chains).
   *
   * @param value
   * @return value, can be {@code null} on error
   */
  public static <T> T notNull(final String valueName, final @Nullable T value) {
    // The failure goes to the thread's most recently opened group.
    if (null == value) failure(String.format("%s was null", valueName));
    return value;
  }

  /**
   * Add a failure to the current open construction group.
   *
   * @param message
   */
  public static void failure(final String message) {
    peek().addFailure(message);
  }

  /**
   * Add a failure with a cause to the current group.
   *
   * @param message
   * @param cause
   */
  public static void failure(final String message, final Throwable cause) {
    peek().addFailure(message, cause);
  }

  /**
   * Safely build an object from the {@link Builder#build()} method. If there is
   * a problem at any level against builds then the result is null and a failure
   * is produced to signal an alert.
   * 
   * @param builder
   * @return {@link T} or {@code null} on failure
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", //
      justification = "don't trust the builder")
  public static <T> T safeBuild(final Builder<T> builder) {
    // A null builder is recorded as "builder was null" and yields null without calling anything.
    final Builder<T> source = notNull("builder", builder);
    if (null == source) return null;
    try {
      final T result = source.build();
      if (null == result) {
        // Formatting the message calls the builder's toString, which may itself read the built
        // value.
        final String msg = String.format("value from %s was null", builder);
        failure(msg);
      }
      // A null result is reported but still returned, so the caller receives null on any failure.
      return result;
    } catch (final RuntimeException e) {
      final String msg = String.format("safe build of %s failed", builder);
      failure(msg, e);
      return null;
    }
  }

  /**
   * A group of constructions. This is the place where everything goes to be
   * collected for final response. The object primarily collects failures on
   * construction and signals as much to the caller. The caller can then decide
   * if the construction should continue despite the failures.
   * 
   */
  public static final class Construction {

    /**
     * Shared raw function; buildAll assigns it to a typed Function unchecked.
     */
    private static final Function SAFE_BUILD = new Function<Builder<?>, Object>() {

      @Override
      public Object apply(final Builder<?> builder) {
        // cover both null values as null builders, produce failure so that
        // accumulation can signal the problem
        if (null == builder) {
          failure("null is not a builder");
          return null;
        }
        return safeBuild(builder);
      }

    };

    /**
     * Stays null until the first failure, which is what hasFailures() tests; it is never reset.
     */
    @CheckForNull
    private List<Tuple2<String, Throwable>> failures;

    public synchronized boolean hasFailures() {
      return null != failures;
    }

    @Nonnull
    public synchronized List<Tuple2<String, Throwable>> getFailures() {
      // Returns the internal list itself, not a copy.
      if (null != failures) return failures;
      return ImmutableList.of();
    }

    /**
     * Checks if this group has failures. If it has failures then a
     * {@link ConstructionException} will be thrown, otherwise void is returned.
     * This method closes the group.
     *
     * @throws ConstructionException
     */
    public synchronized void check() {
      // Closing comes first, so this must be the thread's most recent group even when failures are
      // present; a second call finds another group or none on top and throws AssertionError.
      close(this);
      if (hasFailures()) throw new ConstructionException(getFailures());
    }

    /**
     * Ensure that value is not null at this point in the construction. If the
     * given value is null, the current construction will get a failure reported
     * with a message on the value being null. Then return the given value, may
     * be null on signal.
     *
     * @param valueName
     * @param value
     * @return value, can be {@code null} on error
     */
    public <T> T notNull(final String valueName, final @Nullable T value) {
      // Reports to the thread's current group, which need not be this instance.
      return SafeConstruction.notNull(valueName, value);
    }

    /**
     * Safely build an object from the {@link Builder#build()} method. If there
     * is a problem at any level against builds then the result is null and a
     * failure is produced to signal an alert.
     *
     * @param builder
     * @return {@link T} or {@code null} on failure
     */
    public <T> T build(final Builder<T> builder) {
      return SafeConstruction.safeBuild(builder);
    }

    /**
     * Builds a list from the iterable using safe construction strategies in
     * case any of the builds should go haywire. The list will only be returned
     * if all builds succeed and no build result above is null. Otherwise a
     * failure is associated with the current construction and {@code null} is
     * the result.
     *
     * @param builders
     * @return {@link List} or {@code null} in case of a failure
     */
    public <T> List<T> buildAll(final Iterable<? extends Builder<? extends T>> builders) {
      final Iterable<? extends Builder<? extends T>> source = notNull("builders", builders);
      if (null == source) return null;
      // A nested group isolates this batch's failures from ones this group already has, so the
      // outcome depends only on these builders.
      final Construction helper = begin();
      try {
        final Function<Builder<? extends T>, T> buildApplicator = SAFE_BUILD;
        // Copying forces every build now, so all failures are collected instead of stopping at the
        // first. Example: three builders where the second returns null give one failure and a null
        // result.
        final List<T> values = Lists.newArrayList(Iterables.transform(source, buildApplicator));
        if (!helper.hasFailures()) return values;
        for (final Tuple2<String, Throwable> fail : helper.getFailures()) {
          // Failures are copied to this instance, not to the group that was current before the
          // call.
          addFailure(fail);
        }
        return null;
      } finally {
        // Closing in finally keeps the thread stack consistent if anything escapes the loop.
        close(helper);
      }
    }

    /**
     * Builds a list from the iterable using safe construction strategies in
     * case any of the builds should go haywire. The list will only be returned
     * if all builds succeed and no build result above is null. Otherwise a
     * failure is associated with the current construction and {@code null} is
     * the result. If there is no null in the built results, then the result
     * will be copied to an {@link ImmutableList}.
     * 
     * @param valueName
     *          name of the value to be built
     * @param builders
     *          data to be turned into values
     * @return {@link List} or {@code null} in case of a failure
     */
    public <T> List<T> buildAllToList(final String valueName,
        final Iterable<? extends Builder<? extends T>> builders) {
      final List<T> values = buildAll(builders);
      // After buildAll succeeded the list holds no null, so toList cannot fail here.
      return null == values ? null : toList(valueName, values);
    }

    /**
     * Copies the items to an immutable list. The operation also includes a few
     * basic checks to produce differentiating and legible error output.
     *
     * @param valueName
     *          useful name to reference errors on this value (not the list)
     * @param items
     *          to copy into a list
     * @return {@link List} with copy of items, can be {@code null} on error
     */
    public <T> List<T> toList(final String valueName, final @Nullable Iterable<? extends T> items) {
      // A null items is reported to the thread's current group; a null element below is reported
      // to this instance.
      notNull(valueName, items);
      if (null == items) return null;
      try {
        // ImmutableList.copyOf rejects null elements with NullPointerException, which is turned
        // into a failure named after the value.
        return ImmutableList.copyOf(items);
      } catch (final NullPointerException e) {
        addFailure(valueName, e);
        return null;
      }
    }

    /**
     * Builds a set from the iterable using safe construction strategies in case
     * any of the builds should go haywire. The set will only be returned if all
     * builds succeed and no build result above is null. Otherwise a failure is
     * associated with the current construction and {@code null} is the result.
     * If there is no null in the built results, then the result will be copied
     * to an {@link ImmutableSet}.
     * 
     * @param valueName
     *          name of the value to be built
     * @param builders
     *          data to be turned into values
     * @return {@link Set} or {@code null} in case of a failure
     */
    public <T> Set<T> buildAllToSet(final String valueName,
        final Iterable<? extends Builder<? extends T>> builders) {
      final List<T> values = buildAll(builders);
      return null == values ? null : toSet(valueName, values);
    }

    /**
     * Copies the items to an immutable set. The operation also includes a few
     * basic checks to produce differentiating and legible error output.
     *
     * @param valueName
     *          useful name to reference errors on this value (not the set)
     * @param items
     *          to copy into a set
     * @return {@link Set} with copy of items, can be {@code null} on error
     */
    public <T> Set<T> toSet(final String valueName, final @Nullable Iterable<? extends T> items) {
      notNull(valueName, items);
      if (null == items) return null;
      try {
        // Equal elements collapse to the first one, keeping its position; nulls are rejected as in
        // toList.
        return ImmutableSet.copyOf(items);
      } catch (final NullPointerException e) {
        addFailure(valueName, e);
        return null;
      }
    }
    
    /**
     * Copies the items to an immutable map. The operation also includes a few
     * basic checks to produce differentiating and legible error output.
     *
     * @param valueName
     *          useful name to reference errors on this value (not the map)
     * @param items
     *          to copy into a map
     * @return {@link Map} with copy of items, can be {@code null} on error
     */
    public <K, V> Map<K, V> toMap(final String valueName, final @Nullable Map<K, V> items) {
      notNull(valueName, items);
      if (null == items) return null;
      try {
        // Null keys or values make the copy throw; the map keeps the source's iteration order.
        return ImmutableMap.copyOf(items);
      } catch (final NullPointerException e) {
        addFailure(valueName, e);
        return null;
      }
    }

    /**
     * Add a failure to this construction. The failure takes a short message.
     *
     * @param message
     */
    public synchronized void addFailure(final String message) {
      addFailure(Tuples.pair(message, (Throwable) null));
    }

    /**
     * Add a new failure to this construction with the given message and the
     * given cause.
     *
     * @param message
     * @param cause
     */
    public synchronized void addFailure(final String message, final Throwable cause) {
      addFailure(Tuples.pair(message, cause));
    }

    private synchronized void addFailure(final Tuple2<String, Throwable> fail) {
      // Created on first use so that a group without failures keeps failures null.
      if (null == failures) failures = Lists.newLinkedList();
      failures.add(fail);
    }

    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }

  /**
   * Marks failures during {@link Construction} time. A construction is
   * successful if no {@link ConstructionException} is raised.
   * 
   */
  public static class ConstructionException extends MultiCauses {

    private static final long serialVersionUID = -2060867717L;

    public ConstructionException(final List<Tuple2<String, Throwable>> failures) {
      super("construction failed", failures);
    }

    protected List<Tuple2<String, Throwable>> getFailures() {
      return getCauses();
    }

    @Override
    public String toString() {
      final StringBuilder msg = new StringBuilder(super.toString());
      msg.append("\nFailures:\n");
      // Nested construction failures print their own failure list; other causes print a full stack
      // trace.
      for (final Tuple2<String, Throwable> fail : getFailures()) {
        msg.append("* ");
        msg.append(fail.getFirst());
        msg.append('\n');
        final Throwable cause = fail.getSecond();
        if (null != cause) {
          if (cause instanceof ConstructionException) {
            msg.append(cause.toString());
          } else {
            msg.append(ExceptionUtils.getStackTrace(cause));
          }
        }
      }
      return msg.toString();
    }

  }

}
