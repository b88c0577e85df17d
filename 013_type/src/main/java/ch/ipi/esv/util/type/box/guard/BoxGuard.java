package ch.ipi.esv.util.type.box.guard;

import ch.ipi.esv.util.type.box.Box;

/**
 * implementations enforce environment specific constraints on boxes.
 */
public interface BoxGuard {

	/**
	 * tells whether it is allowed to retrieve the wrapped value wihout having to block
	 * 
	 * @param guarded
	 *            the guarded box.
	 * 
	 * @throws IllegalStateException
	 *             in case it is not save to get access to the wrapped value.
	 */
	public void allowedToGetValue(Box<?> guarded) throws IllegalStateException;
}
