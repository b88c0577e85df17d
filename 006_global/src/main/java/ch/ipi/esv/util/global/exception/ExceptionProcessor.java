package ch.ipi.esv.util.global.exception;

/**
 * Interface to be implemented by classes that can consume Throwables.
 *
 *
 */
public interface ExceptionProcessor
{

	/**
	 * @return <code>null</code> (or <tt>t</tt>) if the exception should be re-thrown,
	 * or some Throwable to represent <tt>t</tt> if it should be consumed
	 */
	Throwable apply(Throwable t, long id);
}
