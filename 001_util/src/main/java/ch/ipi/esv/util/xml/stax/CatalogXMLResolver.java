/*
 * Adapts a catalog-based SAX resolver to the StAX resolver interface. Each entity lookup goes to
 * the wrapped catalog, and the InputSource it returns becomes an input stream, or null when the
 * catalog yields no match.
 */
package ch.ipi.esv.util.xml.stax;

import java.net.URL;

import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.InputSource;

/**
 * Configures a StAX xmlResolver which is based on an <a href="http://xerces.apache.org/xml-commons/components/resolver/resolver-article.html">Apache Commons Resolver</a>
 * CatalogResolver.
 *
 */
public class CatalogXMLResolver implements XMLResolver {

    private CatalogResolver catalogResolver;

    /**
     * Constructs from Apache Commons Resolver CatalogResolver
     */
    public CatalogXMLResolver(final CatalogResolver catalogResolver) {
        super();
        this.catalogResolver = catalogResolver;
    }

    @Override
    public Object resolveEntity(final String publicID, final String systemID, final String baseURI, final String namespace) throws XMLStreamException {
        try {
            final InputSource source = this.catalogResolver.resolveEntity(publicID, systemID);
            if (source == null) {
                return null;
            }
            // A byte stream already supplied by the catalog is handed over unchanged; otherwise
            // the resolved system ID is opened as a URL.
            if (source.getByteStream() != null) {
                return source.getByteStream();
            }
            return new URL(source.getSystemId()).openStream();
        }
        catch (final Exception e) {
            // Any failure, such as a malformed system ID or an I/O error on opening, reaches
            // callers only as XMLStreamException.
            throw new XMLStreamException("Can't resolve entity", e);
        }
    }

}
