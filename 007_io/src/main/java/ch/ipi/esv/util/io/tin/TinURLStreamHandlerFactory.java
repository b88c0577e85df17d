/*
 * Returns a new TinURLStreamHandler for protocol "tin" in any case, and null otherwise so other
 * protocols keep their default handlers.
 */
package ch.ipi.esv.util.io.tin;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class TinURLStreamHandlerFactory implements URLStreamHandlerFactory {

	@Override
	public URLStreamHandler createURLStreamHandler(final String protocol) {
		return protocol.equalsIgnoreCase(Tin.class.getSimpleName()) ? new TinURLStreamHandler() : null;
	}

}
