/*
 * Keeps a time-stamped log of operation states and derives the current state from its newest
 * entry, reporting NEW while the log is empty. Every change goes through the three-argument
 * setState, which ignores a repeat of the current state and otherwise checks the static transition
 * table before appending. The two shorter setState overloads stamp the current time, and one of
 * them also records a formatted exception text. Methods that read or append the log are
 * synchronized on the instance, so the check against the current state and the append happen
 * together.
 */
package ch.ipi.esv.util.type.reliable;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * manages current {@link OperationState}, allows only defined transitions between these states
 *
 * @see ReliableOperation
 * @see OperationState
 */
public class StateHistory
	extends ReflectiveEqualityObject
	implements Serializable
{

	public static final Function<StateHistory,OperationState> GET_STATE =
			new Function<StateHistory,OperationState>() {
				@Override
				public OperationState apply(@Nonnull final StateHistory h) {
					assert (null != h);
					return h.getState();
				}
			};

	private static final long serialVersionUID = -1071368651L;

	/**
	 * Read once when the class loads, defaulting to true; when false, formatException keeps only
	 * the exception message and drops the stack trace.
	 */
	private static final boolean EXCEPTIONS_WITH_TRACE = Tunables.getBoolean(
		StateHistory.class,"enable_stacktraces", true
	);

	/**
	 * allowed transitions in terms of transition target state, mapped to the
	 * states from which that target may be reached
	 */
	private static final Map<OperationState,Set<OperationState>> ALLOWED_TRANSITIONS;

	static {
		// Every enum constant gets an entry, so the lookup in ensureTransitionAllowed never
		// returns null; NEW maps to an empty set, so nothing can lead back to NEW. SUCCESS and
		// CANCEL appear in no source set, so no transition leaves them.
		final Map<OperationState,Set<OperationState>> allowedTo =
				Maps.newEnumMap(OperationState.class);
		allowedTo.put(OperationState.NEW, EnumSet.<OperationState> noneOf(OperationState.class));
		allowedTo.put(OperationState.HOLD, EnumSet.of(OperationState.NEW, OperationState.READY, OperationState.FAIL));
		allowedTo.put(OperationState.READY, EnumSet.of(OperationState.NEW, OperationState.HOLD, OperationState.FAIL));
		allowedTo.put(OperationState.RUNNING, EnumSet.of(OperationState.READY));
		allowedTo.put(OperationState.SUCCESS, EnumSet.of(OperationState.RUNNING));
		allowedTo.put(OperationState.FAIL, EnumSet.of(OperationState.RUNNING));
		allowedTo.put(OperationState.CANCEL, EnumSet.of(OperationState.NEW, OperationState.READY, OperationState.FAIL, OperationState.HOLD));
		ALLOWED_TRANSITIONS = Collections.unmodifiableMap(allowedTo);
	}

	/**
	 * Each entry holds the instant, the state and an optional message, in append order; the last
	 * entry is the current state.
	 */
	private final Deque<Tuple3<ReadableInstant,OperationState,String>> history =
			Lists.newLinkedList();

	@Nonnull
	public synchronized List<Tuple3<ReadableInstant,OperationState,String>> getHistory() {
		return ImmutableList.copyOf(history);
	}

	@Nonnull
	public synchronized OperationState getState() {
		// An empty log means no transition has been recorded yet, which counts as NEW.
		return
			history.isEmpty() ?
			OperationState.NEW : history.getLast().getSecond();
	}

	private boolean isState(final OperationState check) {
		return getState().equals(check);
	}

	public void setState(final OperationState state) {
		setState(state, new DateTime(), null);
	}

	public void setState(final OperationState state, final Throwable t) {
		setState(state, new DateTime(), formatException(t));
	}

	private static String formatException(final Throwable t) {
		final String msg = ExceptionUtils.getMessage(t);
		return
				!EXCEPTIONS_WITH_TRACE ? msg :
				String.format(
					"%s\n[///%s///]",
					msg,
					ExceptionUtils.getStackTrace(t)
				);
	}

	public synchronized void setState(
			final OperationState state,
			final ReadableInstant when,
			@Nullable final String message
	) {
		Validate.notNull(state);
		Validate.notNull(when);
		// Setting the state that is already current is a silent no-op, with no entry and no time
		// recorded. Example: from READY, setState(RUNNING) finds READY in the RUNNING source set
		// and appends; a later setState(READY) throws, because READY cannot be reached from
		// RUNNING.
		if (!isState(state)) {
			ensureTransitionAllowed(state);
			history.addLast(Tuples.triple(when, state, message));
		}
	}

	public synchronized void assertState(final OperationState expected) {
		if (!isState(expected)) {
			throw new IllegalStateException("expected state was " + expected);
		}
	}

	private void ensureTransitionAllowed(final OperationState to) {
		final OperationState from = getState();
		final boolean allowed = ALLOWED_TRANSITIONS.get(to).contains(from);
		if (!allowed) {
			throw new IllegalStateException("transition from " + from + " to " + to + " is not allowed");
		}
	}

	public static Predicate<StateHistory> isInState(final Iterable<OperationState> states) {
		// The states are copied into an EnumSet when the predicate is built. Each history is then
		// tested by its current state.
		return Predicates.compose(Predicates.in(Sets.newEnumSet(states,OperationState.class)),GET_STATE);
	}

}
