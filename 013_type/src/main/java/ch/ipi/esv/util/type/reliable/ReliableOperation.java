package ch.ipi.esv.util.type.reliable;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * contract for operations identified by a unique identifier and a domain, tracking their state in a {@link StateHistory}
 *
 * @see StateHistory
 * @see OperationState
 */
public interface ReliableOperation extends Runnable, Serializable {

	/**
	 * Maps an operation to its identifier, for use with Guava transforms. The assert only fires
	 * when assertions are enabled.
	 */
	Function<ReliableOperation, UUID> GET_ID = new Function<ReliableOperation, UUID>() {
		@Override
		public UUID apply(@Nonnull final ReliableOperation op) {
			assert op != null;
			return op.getIdentifier();
		}
	};

	/**
	 * Maps an operation to its state history, for use with Guava transforms.
	 */
	Function<ReliableOperation, StateHistory> GET_HISTORY = new Function<ReliableOperation, StateHistory>() {
		@Override
		public StateHistory apply(@Nonnull final ReliableOperation op) {
			assert op != null;
			return op.getHistory();
		}
	};

	@Nonnull
	String getDomain();

	@Nonnull
	UUID getIdentifier();

	@Nonnull
	StateHistory getHistory();

	@Nonnull
	String getDescription();

	@Nonnull
	Map<String, Serializable> getParameters();

}
