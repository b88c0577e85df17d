/*
 * Around-invoke interceptor that looks up the TuneJPA tuning of the intercepted method. When the
 * method has a tuner, the invocation runs with that tuner bound to the thread, so
 * JPATuners.applyCurrentTuner calls inside it see the tuner. Otherwise the invocation proceeds
 * unchanged.
 */
package ch.ipi.esv.util.dao.tune;

import ch.ipi.esv.util.global.JEEInterceptor;
import ch.ipi.esv.util.global.tuneables.Tunables;

import java.util.concurrent.Callable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class PersistenceTuneInterceptor implements JEEInterceptor {

	private static final long serialVersionUID = -1780218010;

	private static final boolean DISABLED = Tunables.getDisabled(PersistenceTuneInterceptor.class);


	@AroundInvoke
	public Object defineTuning(final InvocationContext ic) throws Exception {
		if(DISABLED) {
			// When disabled, no tuner lookup is made at all.
			return ic.proceed();
		} else {
			final JPATuner tuner = JPATuners.getTuner(ic.getMethod());
			return tuner == null ? ic.proceed() : proceedWithTuner(ic, tuner);
		}
	}

	private static Object proceedWithTuner(final InvocationContext ic, final JPATuner tuner) throws Exception {
		return JPATuners.withTuner(tuner, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return ic.proceed();
			}
		});
	}


}
