package ch.ipi.esv.util.type.reliable;

/**
 * Lets callers hand an operation over for execution instead of invoking its run method directly.
 */
public interface ReliableOperationRunner {

	/**
	 * runs the given operation
	 */
	void runOperation(ReliableOperation operation);

}
