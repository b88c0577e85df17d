package ch.ipi.esv.util.xml.stax;

import ch.ipi.esv.util.type.annotation.Constant;
import ch.ipi.esv.util.xml.ParserFactory;
import ch.ipi.esv.util.xml.SchemaLanguage;

import com.google.common.base.Optional;

import java.io.Reader;
import java.io.StringReader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.stream.util.XMLEventAllocator;

/**
 * Prepends a specific StartDocument event to an already existing reader.
 *
 *
 */
class StartEventPrepending
    extends StreamReaderDelegate
{

    /**
     * Supplies the declaration properties; every other call falls through to the dummy reader.
     */
    private final StartDocument startDocument;

    /**
     * Any attempt to advance throws StartEventPrependingConsumed, which SubtreeXMLStreamReader
     * catches to swap in the real reader.
     */
    private StartEventPrepending(final XMLStreamReader dummy, final StartDocument startDocument) {
        super(dummy);
        this.startDocument = startDocument;
    }

    @Nonnull
    public static StartEventPrepending create(final StartDocument startDocument) throws XMLStreamException
    {
        return new StartEventPrepending(createDummyXMLStreamReader(), startDocument);
    }

    /**
     * Produces a start document event of the current position using an {@link XMLEventAllocator}, if the reader is positioned on a start document.
     */
    @Nonnull
    public static Optional<StartDocument> tryFindStartDocumentEvent(final XMLStreamReader r) throws XMLStreamException
    {
        // Only a reader on START_DOCUMENT yields an event; allocate reads it without advancing.
        if (XMLStreamConstants.START_DOCUMENT != r.getEventType()) {
            return Optional.absent();
        }
        final Optional<XMLEventAllocator> alloc = XMLEventAllocators.tryFindXMLEventAllocator();
        // Without an allocator the result is absent, and callers then base subtrees on the start
        // element.
        if (alloc.isPresent()) {
            final XMLEvent evt = alloc.get().allocate(r);
            if (evt instanceof StartDocument) {
                return Optional.of((StartDocument) evt);
            }
        }
        return Optional.absent();
    }

    /**
     * Creates a {@link StartDocument Start Document event} by reading the given XML document (or a dummy document if {@code null}) with an event reader.
     *
     * @return   a non-location specific {@link StartDocument Start Document event} but only containing declaring properties.
     */
    @Nonnull
    public static StartDocument createDummyStartDocumentEvent(final @Nullable String xml) throws XMLStreamException
    {
        final XMLInputFactory pf = ParserFactory.createInputFactory(SchemaLanguage.XML_SCHEMA, false);
        // Only the declaration is of interest: with "<?xml version='1.0' encoding='UTF-8'?><x/>"
        // the event carries version 1.0 and encoding UTF-8.
        final XMLEventReader r = pf.createXMLEventReader(dummyDoc(xml));
        while (r.hasNext()) {
            final XMLEvent evt = r.nextEvent();
            if (evt.isStartDocument()) {
                if (evt instanceof StartDocument) {
                    return (StartDocument) evt;
                }
                // An event claiming to be a start document but of another type is treated as a
                // broken parser state.
                throw new IllegalStateException();
            }
        }
        // Reached only if the parser emitted no start document at all.
        throw new IllegalStateException();
    }

    /**
     * @return <code>true</code> to let the reader work on an encapsulated start document event
     */
    @Override
    public boolean hasNext() {
        // Always true, so callers call next() and receive the consumption signal.
        return true;
    }

    /**
     * Always signals consumption of the encapsulated start document event.
     *
     * @throws           StartEventPrependingConsumed on every call
     */
    @Override
    public int next() throws XMLStreamException {
        // Throwing is the signal; extending XMLStreamException lets it pass through next()'s
        // declared throws.
        throw new StartEventPrependingConsumed();
    }

    /**
     * Always signals consumption of the encapsulated start document event.
     *
     * @see    #next()
     */
    @Override
    public int nextTag() throws XMLStreamException {
        throw new StartEventPrependingConsumed();
    }

    /**
     * Delegates to the encapsulated {@link StartDocument} event.
     */
    @Override
    public String getCharacterEncodingScheme() {
        return this.startDocument.getCharacterEncodingScheme();
    }

    /**
     * Delegates to the encapsulated {@link StartDocument} event.
     *
     * @see    #getCharacterEncodingScheme()
     */
    @Override
    public String getVersion() {
        return this.startDocument.getVersion();
    }

    /**
     * Delegates to the encapsulated {@link StartDocument} event.
     *
     * @see    #getCharacterEncodingScheme()
     */
    @Override
    public boolean isStandalone() {
        return this.startDocument.isStandalone();
    }

    /**
     * Delegates to the encapsulated {@link StartDocument} event.
     *
     * @see    #getCharacterEncodingScheme()
     */
    @Override
    public boolean standaloneSet() {
        return this.startDocument.standaloneSet();
    }

    @Nonnull
    private static XMLStreamReader createDummyXMLStreamReader() throws XMLStreamException
    {
        final XMLInputFactory pf = ParserFactory.createInputFactory(SchemaLanguage.XML_SCHEMA, false);
        // A fresh reader stands on START_DOCUMENT, so that is the event type reported until the
        // swap.
        return pf.createXMLStreamReader(dummyDoc(null));
    }

    @Nonnull
    private static Reader dummyDoc(final @Nullable String xml)
    {
        // Null falls back to a minimal document with one empty element.
        return new StringReader(xml == null ? "<dummy/>" : xml);
    }

    /**
     * Checked exception used only as the hand-over signal caught in SubtreeXMLStreamReader.next.
     */
    public static class StartEventPrependingConsumed extends XMLStreamException {

        @Constant
        private static final long serialVersionUID = 1L;
    }

}
