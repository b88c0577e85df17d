package ch.ipi.esv.util.xml;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class allows to indent in a standalone fashion in different indentation
 * lengths with the pretty print stylesheet 'pretty-print.xsl'.
 * like this:
 *
 * <pre>
 *  {@code
 *  File input = ...
 *  File output = ...
 *  int indentation = ...
 *  PrettyPrinter.format(input, output, indentation);
 * }
 * </pre>
 *
 * The 'command line' hook allows manually pretty printing of several files by
 * using the main method.
 */
public class PrettyPrinter {
  /** The default indentation if none is given. */
  public static final int DEFAULT_INDENTATION = 2;
  public final static String STYLESHEET = "pretty-print.xsl";
  private static final String YES = "yes";
  private static final int MAXIMUM_NUMBER_OF_ARGUMENTS = 3;
  private static final int MINIMUM_NUMBER_OF_ARGUMENTS = 2;

  // Class with absolute static methods, no constructors allowed
  private PrettyPrinter() {
  }

  public static void format(final File input, final File output) {
    format(input, output, DEFAULT_INDENTATION);
  }

  public static void format(final File input, final File output, final int indentation) {
    Validate.notNull(input);
    Validate.notNull(output);
    try {
      // The stylesheet is loaded from this class's package on the classpath.
      final StreamSource style = new StreamSource(PrettyPrinter.class.getResourceAsStream(STYLESHEET));
      final Transformer transformer = preferXalan().newTransformer(style);
      transformer.setOutputProperty(OutputKeys.STANDALONE, YES);
      // Xalan specific indentation amount
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indentation));

      final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // Neither external general nor parameter entities are loaded, and entity references are kept
      // rather than expanded.
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setExpandEntityReferences(false);
      final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      final Document inputDocument = documentBuilder.parse(input);
      final DOMSource source = new DOMSource(inputDocument);
      final StreamResult result = new StreamResult(output);
      transformer.transform(source, result);
    } catch (TransformerException | ParserConfigurationException | SAXException | IOException exception) {
      // Every checked failure is wrapped in an unchecked exception naming the input file.
      throw new RuntimeException("Can't pretty print " + input, exception);
    }
  }

  /**
   * Prefers a Xalan transformer factory if one is available as a service,
   * otherwise falls back to the default transformer factory.
   */
  @VisibleForTesting
  static TransformerFactory preferXalan() {
    // The first TransformerFactory service whose class name contains "xalan" wins. It is
    // instantiated by name with a null class loader. Any failure falls back to the platform
    // default.
    try {
      for (final TransformerFactory f : ServiceLoader.load(TransformerFactory.class)) {
        final String name = f.getClass().getName();
        if (name.contains("xalan")) {
          return TransformerFactory.newInstance(name, null);
        }
      }
      return TransformerFactory.newInstance();
    } catch (RuntimeException | TransformerFactoryConfigurationError e) {
      return TransformerFactory.newInstance();
    }
  }

  /**
   * Expects two or three arguments: input, output and an optional indentation, for example "in.xml
   * out.xml 4". A non-numeric third argument throws NumberFormatException.
   */
  public static void main(final String[] args) {
    Validate.notNull(args);
    Validate.notEmpty(args);
    Validate.noNullElements(args);
    Validate.inclusiveBetween(MINIMUM_NUMBER_OF_ARGUMENTS, MAXIMUM_NUMBER_OF_ARGUMENTS, args.length,
            "Call with the following parameters: The input file, the output file, indentation value (optional)");

    final File input = new File(args[0]);
    final File output = new File(args[1]);
    final int indentation = args.length == MAXIMUM_NUMBER_OF_ARGUMENTS ? Integer.parseInt(args[2]) : DEFAULT_INDENTATION;

    format(input, output, indentation);
  }
}
