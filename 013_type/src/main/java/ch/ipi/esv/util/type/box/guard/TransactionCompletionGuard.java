/*
 * Blocks reads of a guarded box until afterCompletion has run, and cancels the box if the
 * transaction rolled back.
 */
package ch.ipi.esv.util.type.box.guard;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.box.Box;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * intercepts transaction completion steps.
 */
public class TransactionCompletionGuard implements BoxGuard, Synchronization {

	/**
	 * Read once at class load; when true, allowedToGetValue accepts every call without checking
	 * the transaction.
	 */
	private static final boolean DISABLED = Tunables.getDisabled(TransactionCompletionGuard.class, false);

	/**
	 * effectively final, {@link #afterCompletion(int)} writes it once
	 */
	private volatile boolean commited = false;

	/**
	 * effectively final, {@link #afterCompletion(int)} writes it once
	 */
	private volatile boolean rolledback = false;

	public TransactionCompletionGuard() {
		// nothing
	}

	@Override
	public void allowedToGetValue(Box<?> guarded) throws IllegalStateException {
		if (DISABLED) {
			return;
		}
		if (!commited) {
			throw new IllegalStateException("transaction did not complete yet, access to the box could result in a deadlock");
		}
		if (rolledback) {
			guarded.cancel(true);
		}
	}

	@Override
	public void beforeCompletion() {
		// ignored
	}

	@Override
	public void afterCompletion(int status) {
		// Set for any outcome, so the flag means completed rather than committed; only
		// STATUS_ROLLEDBACK sets rolledback, e.g. STATUS_COMMITTED leaves it false and later reads
		// are allowed.
		commited = true;
		rolledback = (Status.STATUS_ROLLEDBACK == status);
	}
}
