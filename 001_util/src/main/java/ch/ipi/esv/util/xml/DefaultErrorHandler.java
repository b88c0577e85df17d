/*
 * Error handler for SAX parsing that turns both recoverable and fatal parse errors into unchecked
 * exceptions, which stops the parse. Warnings are only logged, and parsing carries on.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.logging.LogMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class DefaultErrorHandler implements ErrorHandler {

   private static final Logger LOG = LoggerFactory.getLogger(DefaultErrorHandler.class);

   /**
    * {@inheritDoc}
    *
    * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
    */
   @Override
   public void error(final SAXParseException exception) {
      // The SAXParseException is kept as the cause, so its line and column details survive. The
      // message prefix tells this case apart from a fatal error.
      throw new RuntimeException("Got SAX error: " + exception.getMessage(), exception);
   }

   /**
    * {@inheritDoc}
    *
    * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
    */
   @Override
   public void fatalError(final SAXParseException exception) {
      throw new RuntimeException("Got fatal SAX error: " + exception.getMessage(), exception);
   }

   /**
    * {@inheritDoc}
    *
    * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
    */
   @Override
   public void warning(final SAXParseException exception) {
      // Returning normally, instead of throwing, is what lets the parser continue after a warning.
      LogMessage.ID_15.warnWithThrowable(exception, LOG);
   }
}
