package ch.ipi.esv.util.xml;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A map providing access to the link between namespace prefixes and URIs.
 * <p>
 * This map also implements the {@link NamespaceContext}.
 * 
 * <p>
 * For single thread use only.
 * </p>
 */
public class NamespacePrefixMap extends ForwardingMap<String, URI> implements NamespaceContext {

    /**
     * Map with the registered namespaces and there corresponding URIs, indexed by prefix.
     */
    private final Map<String, URI> namespacesByPrefix;

    /**
     * Holds one prefix list per namespace asked for, with no size bound. Because the delegate is
     * an immutable copy, a cached list never goes out of date.
     */
    private final Cache<URI, List<String>> prefixesByNamespace;

    /**
     * Creates an new map that contains the given namespaces.
     * 
     * @param namespaces
     *            the namespaces to register; an {@link ImmutableMap#copyOf(java.util.Map) immutable copy} is kept.
     */
    public NamespacePrefixMap(final Map<String, URI> namespaces) {
        super();
        // The copy decouples lookups from later changes to the caller's map. It throws
        // NullPointerException on a null key or value.
        this.namespacesByPrefix = ImmutableMap.copyOf(namespaces);
        // Concurrency level 1 matches the single-thread use stated above.
        this.prefixesByNamespace = CacheBuilder.newBuilder().concurrencyLevel(1).build();
    }

    /**
     * Returns the delegate of this forwarding map.
     */
    @Override
    protected Map<String, URI> delegate() {
        return this.namespacesByPrefix;
    }

    @Override
    public String getNamespaceURI(final String prefix) {
        if (prefix == null) {
            // NamespaceContext requires IllegalArgumentException for a null prefix.
            throw new IllegalArgumentException();
        }
        // The xml and xmlns bindings are fixed and answered even if the map binds these prefixes
        // otherwise.
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }

        final URI namespace = get(prefix);
        // An unbound prefix yields the empty NULL_NS_URI, never null, as NamespaceContext
        // requires.
        return namespace == null ? XMLConstants.NULL_NS_URI : namespace.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * Returns the first of the prefixes bound to the namespace, the default prefix coming first, or {@code null} if
     * there is none.
     * </p>
     */
    @Override
    public String getPrefix(final String namespaceURI) {
        // Returns null when no prefix is bound, since the list is then empty.
        return Iterators.getNext(this.getPrefixes(namespaceURI), null);
    }

    /**
     * {@inheritDoc} This method returns an {@link Iterator} for an immutable list. To ensure that changes in the prefix
     * or namespaces maps in this instance have no effect on the returned elements of the iterator, this iterator works
     * on a copy of the list.
     */
    @Override
    public Iterator<String> getPrefixes(final String namespaceURI) {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI. Lookups
        // compare by URI equality.
        final URI requested = URI.create(namespaceURI);
        final List<String> cached = this.prefixesByNamespace.getIfPresent(requested);
        if (cached == null) {
            final List<String> calculated = this.calculatePrefixList(namespaceURI);
            // Empty lists are cached too, so a namespace without a prefix is scanned only once.
            this.prefixesByNamespace.put(requested, calculated);
            return calculated.iterator();
        } else {
            return cached.iterator();
        }
    }

    /**
     * Calculates the list of prefixes for the given namespace.
     * 
     * @param namespaceURI
     *            the namespace URI to calcuate the prefixes for.
     * @return an immutable list of the prefixes, the default prefix first if it is bound to the namespace.
     */
    private List<String> calculatePrefixList(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }
        // The fixed bindings win here as well, whatever the map holds for these URIs.
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            return ImmutableList.of(XMLConstants.XML_NS_PREFIX);
        }
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            return ImmutableList.of(XMLConstants.XMLNS_ATTRIBUTE);
        }

        final LinkedList<String> prefixes = Lists.newLinkedList();
        final URI requested = URI.create(namespaceURI);
        // Iteration follows the insertion order of the map given to the constructor, so
        // non-default prefixes keep that order.
        for (final Map.Entry<String, URI> entry : this.entrySet()) {
            if (entry.getValue().equals(requested)) {
                final String prefix = entry.getKey();
                // The default prefix goes first so getPrefix prefers it. Example: {"a"→u, ""→u}
                // gives ["", "a"], and getPrefix(u) returns "".
                if (XMLConstants.DEFAULT_NS_PREFIX.equals(prefix)) {
                    prefixes.addFirst(XMLConstants.DEFAULT_NS_PREFIX);
                } else {
                    prefixes.addLast(prefix);
                }
            }
        }
        return ImmutableList.copyOf(prefixes);
    }

}
