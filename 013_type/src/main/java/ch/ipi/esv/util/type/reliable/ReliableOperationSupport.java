package ch.ipi.esv.util.type.reliable;

import static ch.ipi.esv.util.type.reliable.OperationState.FAIL;
import static ch.ipi.esv.util.type.reliable.OperationState.READY;
import static ch.ipi.esv.util.type.reliable.OperationState.RUNNING;
import static ch.ipi.esv.util.type.reliable.OperationState.SUCCESS;

import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.annotation.Exclude;
import ch.ipi.esv.util.type.annotation.Skip;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * basic support for hi-level {@link ReliableOperation}s
 * <p>
 * can act two ways:
 * <ol>
 *  <li> be used as most generic "void operation" (acting only as a transporter of unique {@link UUID} and domain-label)
 *  <li> be flexible enhanced with a delegate {@link Runnable} that is then {@link Runnable#run() run} when this {@link ReliableOperationSupport#run()} is called
 * </ol>
 * <ul>
 *  <li> implements {@link Object#hashCode()} and {@link Object#equals(Object)} based only on the identifier
 * </ul>
 *
 * @see StateHistory
 * @see OperationState
 * @see ReliableOperationRunner
 */
public class ReliableOperationSupport extends ReflectiveEqualityObject
	implements ReliableOperation
{

	private static final long serialVersionUID = -444499143L;

	private static final String DOMAIN_GENERIC = "GENERIC";

	/**
	 * Shared empty result for operations built without parameters.
	 */
	private static final Map<String,Serializable> NO_PARMS = ImmutableMap.of();

	/**
	 * The identifier is the only field taking part in equality; all the others are excluded.
	 */
	private final UUID id;

	@Exclude(Skip.EQUALITY)
	private final String domain;

	@Exclude(Skip.EQUALITY)
	private final StateHistory history = new StateHistory();

	/** optional runnable executed by {@link #runDelegate()} */
	@Exclude(Skip.EQUALITY)
	@CheckForNull
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="SE_BAD_FIELD", justification="always serializable in practice")
	private final Runnable delegate;

	@Exclude(Skip.EQUALITY)
	@CheckForNull
	private final Map<String,Serializable> params;

	/**
	 * A random identifier, the generic domain, and no delegate or parameters. Run on this does
	 * nothing between RUNNING and SUCCESS.
	 */
	public ReliableOperationSupport() {
		this(UUID.randomUUID(), DOMAIN_GENERIC, null, null);
	}

	public ReliableOperationSupport(
			final UUID id,
			final String domain,
			@Nullable final Runnable delegate,
			@Nullable final Map<String,Serializable> params
	) {
		Validate.notNull(id);
		Validate.notNull(domain);

		this.id = id;
		this.domain = domain;
		this.delegate = delegate;
		this.params = params;
	}

	@Override
	public UUID getIdentifier() {
		return id;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public String getDescription() {
		// For example "GENERIC_" followed by the identifier's string form.
		return domain+"_"+id;
	}

	@Override
	public Map<String,Serializable> getParameters() {
		// Returns a fresh immutable copy on each call, so callers cannot change the stored map.
		// Guava's copy rejects null keys and values.
		return (params==null) ? NO_PARMS : ImmutableMap.copyOf(params);
	}

	@Override
	public StateHistory getHistory() {
		return history;
	}

	/**
	 * summary state is nothing but current state according to the state history
	 */
	private OperationState getState() {
		return history.getState();
    }

    /**
     * set (from history perspective current state is nothing but the most
     * recently added)
     */
    protected synchronized void setState( final OperationState state ) {
        history.setState( state );
    }

    /**
     * set (from history perspective current state is nothing but the most
     * recently added), recording the given throwable
     */
    protected synchronized void setState( final OperationState state, final Throwable t ) {
        history.setState(state, t);
    }

    /**
     * set to {@link OperationState#READY} state
     * @see OperationState
     */
    public synchronized ReliableOperationSupport ready() {
        // Allowed from NEW, HOLD or FAIL. Any other current state makes the history throw
        // IllegalStateException.
        setState( READY );
        return this;
    }

    @Override
    public synchronized void run() {
        // Checked before the try, so running an operation that is not READY throws without
        // recording any state.
        history.assertState(READY);
        try {
            setState(RUNNING);
            performOperation();
            setState(SUCCESS);
        } catch ( final Throwable t ) {
            try {
                // The default handler records FAIL and rethrows. A subclass handler may recover,
                // set another state, or swallow the throwable.
                handleFailure(t);
            } finally {
            	// If the handler left the state at RUNNING, FAIL with the throwable is still
            	// recorded. A handler that already set FAIL is not recorded twice.
            	if (OperationState.RUNNING.equals(getState())) {
            		// mark failure, if handleFailure did not set state as required to indicate failure
            		setState(FAIL, t);
            	}
            }
        }
    }

    /**
     * template method for load operation to be performed, by default provides
     * support for {@link #delegate}
     */
    protected void performOperation() throws Exception {
        runDelegate();
    }

    /**
     * run provided delegate (or do nothing if none was provided)
     */
    protected void runDelegate() {
        if (null!=delegate) {
            delegate.run();
        }
    }

    /** sets failure state and rethrows, subclasses may handle specific case in which they may recover from exceptions */
    protected void handleFailure(final Throwable t) {
        // Checked exceptions are wrapped, because run cannot declare them.
        setState(FAIL, t);
        if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        } else {
            throw new RuntimeException(t);
        }
    }

}
