/*
 * Consumes every throwable by wrapping it, together with its id, in a GlobalException under one
 * fixed message key.
 */
package ch.ipi.esv.util.global.exception;

import ch.ipi.esv.util.global.GlobalException;

public class GlobalExceptionWrapper implements ExceptionProcessor
{
	@Override
	public Throwable apply(Throwable t, long id)
	{
		return new GlobalException("ipi.msg.default", t, id);
	}
}
