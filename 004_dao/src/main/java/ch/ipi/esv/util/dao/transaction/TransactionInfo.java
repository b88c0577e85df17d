/*
 * Records which user performs a transaction and when. The user ID is fixed, while
 * refreshTransactionTime can reset the timestamp to the current time. The constructors reject a
 * null or non-positive user ID and a null time.
 */
package ch.ipi.esv.util.dao.transaction;

import ch.ipi.esv.util.bo.base.BaseObject;
import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.time.TimeUtil;

import java.sql.Timestamp;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

public class TransactionInfo extends BaseObject implements Internationalized {

	public static final String I18N_KEY = "esv.bo.common.transaction.info";

	private static final long serialVersionUID = -1125302857;

	private final Integer userID;

	private Timestamp transactionTime;

	public TransactionInfo(Integer userID) {
		// The time defaults to TimeUtil.getCurrentTime() at the moment of construction.
		this(userID, TimeUtil.getCurrentTime());
	}

	public TransactionInfo(@Nonnegative Integer userID, Timestamp transactionTime) {
		Validate.notNull(userID, "User ID must exist");
		// The notNull check must come first, because unboxing a null Integer in this comparison
		// would throw a NullPointerException. Zero fails this check as well as negative values.
		Validate.isTrue(userID > 0, "User ID must be positive integer");
		Validate.notNull(transactionTime, "Transaction time must exist");
		this.userID = userID;
		this.transactionTime = transactionTime;
	}

	public @Nonnull Integer getUserID() {
		return userID;
	}

	public @Nonnull Timestamp getTransactionTime() {
		return transactionTime;
	}

	public void refreshTransactionTime() {
		this.transactionTime = TimeUtil.getCurrentTime();
	}

	@Override
	public String getI18NKey() {
		return I18N_KEY;
	}

}
