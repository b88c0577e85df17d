/*
 * Supplies the TransactionInfo for the current work and never returns null.
 */
package ch.ipi.esv.util.dao.transaction;

import javax.annotation.Nonnull;

public interface TransactionInfoController {

	@Nonnull TransactionInfo getTransactionInfo();

}
