/*
 * Supplies a JNDI naming Context, either a local default InitialContext or one built by
 * ContextFactory for remote access. Each kind is created lazily by a synchronized static getter
 * and then shared. Its Context is made once in the provider's constructor and returned by every
 * get call.
 */
package ch.ipi.esv.util.di.provider;

import ch.ipi.esv.util.remoting.ContextFactory;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Strategie-Abstraktion der Auflösung des (Initial-) JNDI-Naming-Kontext.
 */
public abstract class ContextProvider implements IPIProvider<Context>
{
	private static ContextProvider localContextProvider;
	private static ContextProvider remoteContextProvider;

	private ContextProvider()
	{
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ContextProvider getLocalContextProvider()
	{
		if (localContextProvider == null)
		{
			localContextProvider = new LocalContextProvider();
		}
		
		return localContextProvider;
	}

	public static synchronized ContextProvider getRemoteContextProvider()
	{
		if (remoteContextProvider == null)
		{
			remoteContextProvider = new RemoteContextProvider();
		}
		
		return remoteContextProvider;
	}
	
	private static final class LocalContextProvider extends ContextProvider
	{
		private final Context context;
		
		private LocalContextProvider()
		{
			super();
			
			try
			{
				// If this throws, the field stays null and the next getLocalContextProvider call
				// tries again.
				this.context = new InitialContext();
			}
			catch (NamingException ex)
			{
				throw new RuntimeException(ex);
			}
		}
		
		@Override
		public Context get()
		{
			return context;
		}
	}	
	
	private static final class RemoteContextProvider extends ContextProvider
	{
		private final Context context;

		private RemoteContextProvider()
		{
			super();
			
			// Built once here, so all users of the remote provider share one context.
			context = ContextFactory.createInitialContext();
		}
		
		@Override
		public Context get()
		{
			return context;
		}
	}
}
