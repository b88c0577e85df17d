package ch.ipi.esv.util.global.transaction;

import ch.ipi.esv.util.global.JEEInterceptor;
import ch.ipi.esv.util.global.tuneables.Tunables;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.Atomics;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps method invocations within {@link UserTransaction}.
 * <p>
 * If a transaction is started, then that transaction is committed or rolled back by this interceptor.
 * </p>
 */
public class UserTransactionInterceptor implements JEEInterceptor {

    /** The version UID of this serializable class. **/
    private static final long serialVersionUID = 999829842L;

    /** A logger instance that is used to provide log output. */
    private static final Logger LOG = LoggerFactory.getLogger(UserTransactionInterceptor.class);

    /** Use tunable {@code VERBOSE} as false default value. */
    private static final boolean VERBOSE = Tunables.getVerbose(UserTransactionInterceptor.class, false);

    /**
     * Whether the transaction timeout is reset to its default after committing or rolling back.
     */
    private static final boolean CLEANUP_TIMEOUT_VALUE =
            Tunables.getBoolean(UserTransactionInterceptor.class, "cleaup_timeout_value", true);

    /** {@link UserTransaction} to consider. */
    @Resource
    @SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
    private transient UserTransaction utx;


    /**
     * Instantiates a new user transaction interceptor.
     */
    public UserTransactionInterceptor() {

        // nothing to do
    }


    /**
     * Instantiates an interceptor using the given user transaction, for tests.
     *
     * @param utx dependent transaction manager
     */
    @VisibleForTesting
    UserTransactionInterceptor(final UserTransaction utx) {

        // Lets tests supply the transaction directly, since @Resource injection does not happen
        // outside the container.
        this.utx = utx;
    }


    /**
     * Invokes the intercepted operation within an user transaction.
     */
    @AroundInvoke
    public Object withUserTransaction(final InvocationContext ic) throws Exception {

        final Method m = ic.getMethod();
        // Holds the exception thrown by the call, so the outer finally can attach commit or
        // rollback failures to it instead of throwing them.
        final AtomicReference<Exception> businessExceptionHolder = Atomics.newReference();

        // Both annotations are read from the intercepted method itself, before the transaction
        // begins.
        final InterceptorAdvise rollback = determineRollback(m);
        // begin runs outside the try, so if it throws, nothing is committed or rolled back here.
        final boolean started = begin(determineTimeoutSeconds(m));

        try {

            try {

                // BEFORE marks the transaction rollback-only before the call; the method still
                // runs.
                declarativeRollback(InterceptorAdvise.BEFORE, rollback);

                try {

                    return ic.proceed();

                } catch (final Exception e) {

                    // mark for rollback and remember the failure for the transaction end
                    final Exception businessException = scheduleRollback(e);
                    businessExceptionHolder.set(businessException);

                    // The same exception is rethrown; a failure of setRollbackOnly travels with it
                    // as a suppressed exception.
                    throw businessException;
                }

            } finally {

                // AFTER marks the transaction rollback-only even when the call threw.
                declarativeRollback(InterceptorAdvise.AFTER, rollback);
            }

        } finally {

            // When a transaction was already running, it is left to its owner, though any
            // rollback-only marking above still applies to it.
            if (started) {

                final Exception businessException = businessExceptionHolder.get();

                // Only NEVER commits; BEFORE and AFTER always roll back. With NEVER and a failed
                // call, the commit meets a rollback-only transaction, and JTA reports that as a
                // commit failure, which ends up suppressed in the business exception.
                if (InterceptorAdvise.NEVER.equals(rollback)) {

                    commit(businessException);

                } else {

                    rollback(businessException);
                }
            }
        }
    }


    /**
     * Determines which rollback strategy to apply for the given method's invocation.
     *
     * @param m the method looked up for {@link UserTransactionRollback} annotations
     *
     * @return the determined rollback strategy
     */
    @Nonnull
    private InterceptorAdvise determineRollback(final Method m) {

        final UserTransactionRollback rollback = m.getAnnotation(UserTransactionRollback.class);

        // No annotation means commit; an annotation without a value means AFTER.
        return rollback == null ? InterceptorAdvise.NEVER : rollback.value();
    }


    /**
     * Determines the timeout (in seconds) which applies to the given method's invocation.
     *
     * @param m the method looked up for {@link UserTransactionTimeout} annotations
     *
     * @return the determined {@code timeout} value
     */
    private int determineTimeoutSeconds(final Method m) {

        final UserTransactionTimeout timeout = m.getAnnotation(UserTransactionTimeout.class);

        // For example, 2 MINUTES gives 120, while 1500 MILLISECONDS truncates to 1. Values beyond
        // int range clamp to Integer.MAX_VALUE, and 0 asks JTA for the default timeout.
        return Ints.saturatedCast(timeout == null ? 0 : TimeUnit.SECONDS.convert(timeout.value(), timeout.unit()));
    }


    /**
     * If no transaction is running, starts a new transaction with the given {@code timeoutSeconds}.
     *
     * @param timeoutSeconds determines the transaction lifetime to commit or roll back changes
     *
     * @return {@code true} if no transactions was started before and now this method started a new transaction, {@code
     *         false} if a transaction was already running and this method did nothing.
     *
     * @throws NotSupportedException if a new transaction can't be started
     * @throws SystemException       if the user transaction failed without a known reason
     */
    private boolean begin(final int timeoutSeconds) throws NotSupportedException, SystemException {

        // Any status other than NO_TRANSACTION, including a marked-for-rollback one, joins the
        // running transaction.
        if (utx.getStatus() == Status.STATUS_NO_TRANSACTION) {

            if (VERBOSE) {

                LOG.debug("begin transaction");
            }

            // from here on changes will be ended by commit or rollback only
            utx.setTransactionTimeout(timeoutSeconds);
            // The timeout must be set before begin, because it only applies to transactions begun
            // after it is set.
            utx.begin();

            return true;

        } else {

            return false;
        }
    }


    /**
     * Marks the running transaction for rollback only.
     * <p>
     * If {@link UserTransaction#setRollbackOnly()} fails, that failure is added as suppressed exception to the
     * {@code businessException}.
     * </p>
     *
     * @param businessException the business exception, typically the exception thrown by a transaction which needs to be
     *                          rolled back
     *
     * @return that {@code businessException} that was passed in
     */
    @Nonnull
    private Exception scheduleRollback(final Exception businessException) {

        try {

            if (VERBOSE) {

                LOG.debug("set rollback only");
            }

            utx.setRollbackOnly();

        } catch (final Exception rollbackException) {

            // Attached rather than thrown, so the caller still sees the business exception as the
            // primary failure.
            businessException.addSuppressed(rollbackException);
        }

        return businessException;
    }


    /**
     * Applies declarative transaction rollback if {@code when} matches {@code declared}.
     *
     * @param when     the current point of the invocation
     * @param declared the declared rollback advice
     *
     * @throws Exception in case a system exception occurred with {@code UserTransaction#setRollbackOnly}
     */
    private void declarativeRollback(final InterceptorAdvise when, final InterceptorAdvise declared) throws Exception {

        if (when.equals(declared)) {

            if (VERBOSE) {

                LOG.debug("apply declared rollback");
            }

            utx.setRollbackOnly();
        }
    }


    /**
     * Commits the running transaction.
     * <p>When a {@code businessException} is specified then any commit exception is added to it as suppressed
     * exception, otherwise any commit exception is rethrown.</p>
     *
     * @param businessException optional exception that receives suppressed exceptions from the commit attempt
     *
     * @throws Exception thrown if {@code businessException} is {@code null} and any exception occurs while committing
     *                   the transaction
     */
    private void commit(@Nullable final Exception businessException) throws Exception {

        try {

            if (VERBOSE) {

                LOG.debug("commit transaction");
            }

            utx.commit();

        } catch (final Exception commitException) {

            // Without a business exception, a commit failure reaches the caller; otherwise it
            // stays secondary to the business exception.
            if (businessException == null) {

                throw commitException;

            } else {

                businessException.addSuppressed(commitException);
            }

        } finally {

            // Resets this thread's timeout to the default for later transactions, even when the
            // commit failed.
            if (CLEANUP_TIMEOUT_VALUE) {

                utx.setTransactionTimeout(0);
            }
        }
    }


    /**
     * Rolls back the running transaction.
     * <p>When a {@code businessException} is specified then any rollback exception is added to it as suppressed
     * exception, otherwise any rollback exception is rethrown.</p>
     *
     * @param businessException optional exception that receives suppressed exceptions from the rollback attempt
     *
     * @throws Exception thrown if {@code businessException} is {@code null} and any exception occurs while rolling back
     *                   the transaction
     */
    private void rollback(@Nullable final Exception businessException) throws Exception {

        try {

            if (VERBOSE) {

                LOG.debug("rollback transaction");
            }

            utx.rollback();

        } catch (final Exception rollbackException) {

            // Same rule as for commit: a rollback failure is thrown only when no business
            // exception exists.
            if (businessException == null) {

                throw rollbackException;

            } else {

                businessException.addSuppressed(rollbackException);
            }

        } finally {

            if (CLEANUP_TIMEOUT_VALUE) {

                utx.setTransactionTimeout(0);
            }
        }
    }

}
