package ch.ipi.esv.util.io.tin;

import java.io.IOException;
import java.util.Objects;

/**
 * Signals a Tin has not been registered yet, when reading from a path/url, but no Tin was associated with the given url.
 * 
 */
public class TinNotRegisteredException extends IOException {

	private static final long serialVersionUID = 142_339_346L;

	/**
	 * Takes any object. A null url gives the message "null".
	 */
	public TinNotRegisteredException(final Object url) {
		super(Objects.toString(url));
	}

}
