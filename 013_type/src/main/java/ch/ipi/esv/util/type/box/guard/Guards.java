/*
 * Creates a TransactionCompletionGuard and registers it with the registry, so the transaction's
 * completion callback reaches the guard.
 */
package ch.ipi.esv.util.type.box.guard;

import javax.transaction.TransactionSynchronizationRegistry;

public class Guards {

	private Guards() {
		// noop
	}

	public static TransactionCompletionGuard requireCommit(TransactionSynchronizationRegistry sync) {
		TransactionCompletionGuard guard = new TransactionCompletionGuard();
		sync.registerInterposedSynchronization(guard);
		return guard;
	}

}
