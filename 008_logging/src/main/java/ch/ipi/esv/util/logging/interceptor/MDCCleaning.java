/*
 * Runs each intercepted call with an empty SLF4J MDC, then restores the caller's entries whether
 * the call returns or throws; it only proceeds when the disabled tunable is set.
 */
package ch.ipi.esv.util.logging.interceptor;

import ch.ipi.esv.util.global.JEEInterceptor;
import ch.ipi.esv.util.global.tuneables.Tunables;

import java.util.Map;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.MDC;

public class MDCCleaning implements JEEInterceptor
{
	private static final long serialVersionUID = 1581286302L;

	private static final boolean	INTERCEPTOR_DISABLE	= Tunables.getDisabled(MDCCleaning.class);

	@AroundInvoke
	public Object withCleanMDC(final InvocationContext invocation) throws Exception
	{
		if (INTERCEPTOR_DISABLE)
			return invocation.proceed();

		Map<String, String> pre = MDC.getCopyOfContextMap();
		MDC.clear();

		try
		{
			return invocation.proceed();
		}
		finally
		{
			// A null copy means no context map existed, so the MDC is just cleared again.
			if (pre == null)
				MDC.clear();
			else
				MDC.setContextMap(pre);
		}
	}
}
