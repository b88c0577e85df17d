package ch.ipi.esv.util.type.reliable;

/**
 * state for {@link ReliableOperation}s
 * <ul>
 * <li>normal flow steps
 * <ul>
 *  <li>{@link #NEW}</li> is the initial state
 *  <li>{@link #READY}: ready for execution
 *  <li>{@link #RUNNING}: sets in immediately before starting to actually do operation
 *  <li>{@link #SUCCESS}: sets in if operation successfull
 * </ul>
 * <li>error state
 * <ul>
 *  <li>{@link #FAIL}: sets in when operation aborted due to some error
 *  <li>{@link #CANCEL}: sets in if operation cancelled from outside
 * </ul>
 * <li>manual intervention or console state
 * <ul>
 *  <li>{@link #HOLD}: sets in when aborted/failed operation manually kept for later attempt
 * </ul>
 * </ul>
 *
 *
 * @see ReliableOperation
 * @see StateHistory
 * @see OperationState
 */
public enum OperationState {
	/** the initial NEW state after operation's constructor call */
	NEW,
	/** ready for execution (e.g. via {@link ReliableOperationSupport#ready()}) */
	READY,
	/** RUNNING sets in immediately before starting to actually do operation */
	RUNNING,
	/** SUCCESS sets in if operation successfull */
	SUCCESS,
	/** FAIL sets in when operation aborted due to some error */
	FAIL,
	/** CANCEL sets in if operation cancelled from outside */
	CANCEL,
    /** HOLD sets in when aborted/failed operation manually kept for later attempt */
    HOLD;
}
