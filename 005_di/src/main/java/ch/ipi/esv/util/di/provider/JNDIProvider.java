/*
 * Looks up an object by JNDI name and casts it to the expected type, so it can serve as a Guice
 * provider. The public constructor leaves the Context for Guice to inject into the field, while
 * create sets it directly. Each get performs a fresh lookup through safeLookup, and nothing is
 * cached. safeLookup turns naming failures into RuntimeExceptions whose messages name the lookup
 * name, and it reports an unavailable server even when that error is nested inside a communication
 * failure.
 */
package ch.ipi.esv.util.di.provider;

import ch.ipi.esv.util.type.PrettyPrintObject;

import javax.annotation.CheckForNull;
import javax.inject.Inject;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IPIProvider}, welches ein Fall von JNDI-Lookup-Provider ist.
 * 
 * @param <T> Typ der Referenz, welche zurückgegeben wird (get().getClass() == T oder ein Sub-Klasse von T)
 */
public class JNDIProvider<T> extends PrettyPrintObject implements IPIProvider<T>
{
	private static final Logger LOG = LoggerFactory.getLogger(JNDIProvider.class);

	/**
	 * Filled by Guice field injection when the public constructor is used; create assigns it
	 * directly instead.
	 */
	@Inject
	private Context context;
	private final Class<T> type;
	private final String name;
	
	public JNDIProvider(Class<T> type, String name)
	{
		super();
		
		Validate.notNull(type);
		Validate.notNull(name);
		
		this.type = type;
		this.name = name;
	}

	private JNDIProvider(Context context, Class<T> type, String name)
	{
		this(type, name);
		
		Validate.notNull(context);

		this.context = context;
	}

	/**
	 * The type is cast without a check, so a mismatch with T shows up only where the caller uses
	 * the result.
	 */
	public static <T> JNDIProvider<T> create(Context context, Class<?> type, String name)
	{
		@SuppressWarnings("unchecked")
		JNDIProvider<T> provider = new JNDIProvider<T>(context, (Class<T>)type, name);
		
		return provider;
	}

	@Override
	public T get()
	{
		return safeLookup(this.context, this.type, this.name);
	}

	/**
	 * Returns null when JNDI holds null under the name; Class.cast throws ClassCastException when
	 * the object has another type.
	 */
	@CheckForNull
	public static <T> T safeLookup(Context context, Class<T> type, String name)
	{
		try
		{
			Object reference = context.lookup(name);
			
			// These checks only log; the result still comes from the cast below.
			if(LOG.isDebugEnabled())
			{
				String expectedClass;
				String receivedClass;
				
				if (reference == null)
				{
					LOG.debug("lookup from JNDI returned null");
				}
				else if (!(type.isInstance(reference)))
				{
					expectedClass = type.getName();
					receivedClass = reference.getClass().getName();
			    	LOG.debug("received incompatible reference from JNDI (expected instance of {}, but got {})", expectedClass, receivedClass);
				}
			}
			
			return type.cast(reference);
		}
	    catch (NameNotFoundException e)
	    {
	        // The specific NamingException subclasses are caught before the general one, which
	        // Java requires for them to be reachable.
	        throw handleNameNotFound(name, e);
	    }
	    catch (ServiceUnavailableException e)
	    {
	    	throw handleServiceUnavailable(name, e);
	    }
	    catch (CommunicationException e)
	    {
			throw handleCommunicationException(name, e);
	    }
		catch (NamingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private static RuntimeException handleNameNotFound(String name, NameNotFoundException e)
	{
        throw new RuntimeException(name + " not found on server (" + e.getMessage() + ")");
    }
	
	private static RuntimeException handleCommunicationException(String name, CommunicationException e)
	{
		// A ServiceUnavailableException anywhere in the cause chain is reported like a direct one,
		// e.g. "x not available, because server is not available".
		ServiceUnavailableException svcUnavail = extractServiceUnavailableException(e);
	
		if (svcUnavail != null)
		{
			throw handleServiceUnavailable(name, svcUnavail);
		}
		
	    // getRootCause returns null when e has no cause; e itself is then wrapped, otherwise e's
	    // message is kept with the root cause.
	    Throwable cause = ExceptionUtils.getRootCause(e);
		
	    if (cause == null)
		{
            throw new RuntimeException(e);
		}
	    
        throw new RuntimeException(e.getMessage(), cause);
	}
    
	private static RuntimeException handleServiceUnavailable(String name, ServiceUnavailableException e)
	{
		Throwable cause = ExceptionUtils.getRootCause(e);
		
		if (cause == null)
		{
			throw new RuntimeException(e);
		}
				  
        throw new RuntimeException(name + " not available, because server is not available", cause);
	}
	
	@CheckForNull
	private static ServiceUnavailableException extractServiceUnavailableException(Throwable e)
	{
		// indexOfType also matches subclasses and returns -1 when there is no match; index 0 of
		// getThrowableList is e itself.
		int serviceUnavailableIndex = ExceptionUtils.indexOfType(e, ServiceUnavailableException.class);

		return serviceUnavailableIndex >= 0
			   ? (ServiceUnavailableException) ExceptionUtils.getThrowableList(e).get(serviceUnavailableIndex)
		       : null;
	}
}
