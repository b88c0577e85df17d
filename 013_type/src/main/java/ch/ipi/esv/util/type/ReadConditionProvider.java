package ch.ipi.esv.util.type;

import java.io.Serializable;

/**
 * Supplies a serializable read condition. Null means no condition applies.
 */
public interface ReadConditionProvider<S extends Serializable>
{
	/**
	 * @return the condition or <tt>null</tt> if no condition
	 */
	S getReadCondition();
}
