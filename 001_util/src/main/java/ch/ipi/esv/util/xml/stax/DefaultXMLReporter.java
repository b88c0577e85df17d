/*
 * Turns every parser report, warning or error, into an exception, so parsing stops at the first
 * one.
 */
package ch.ipi.esv.util.xml.stax;

import javax.xml.stream.Location;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLStreamException;

/**
 * Throws {@link XMLStreamException} on first error/warning
 *
 */
public class DefaultXMLReporter implements XMLReporter {

    @Override
    public void report(final String message, final String errorType, final Object relatedInformation, final Location location) throws XMLStreamException {
        // Message and location are kept; the error type and related information are dropped.
        throw new XMLStreamException(message, location);
    }

}
