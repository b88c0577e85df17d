package ch.ipi.esv.util.io.tin;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

/**
 * Signals the path was not found inside its Tin, when accessing the Tin with an URL.
 * 
 */
public class TinPathNotFoundException extends IOException {

	private static final long serialVersionUID = 121_370_106L;

	/**
	 * A null url gives the message "null".
	 */
	public TinPathNotFoundException(final URL url) {
		super(Objects.toString(url));
	}

}
