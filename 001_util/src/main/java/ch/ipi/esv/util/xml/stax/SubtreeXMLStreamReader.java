package ch.ipi.esv.util.xml.stax;

import ch.ipi.esv.util.type.bridge.function.Consu;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

/**
 * A subtree-interceptor based on a depth counting delegating reader.
 *
 * <p>
 * It traverses the original stream <b>on indented subtrees (horizontal)</b>, delegating while the initial depth is intact up to a given limit. Any retrieved parser
 * state is sticky on that predefined boundary hiding effects outside of the subtree.
 *
 */
public class SubtreeXMLStreamReader
  extends DepthXMLStreamReader
{

    /**
     * The event reported to callers, which can differ from the delegate's once END_DOCUMENT is
     * synthesized.
     */
    private int current;

    /**
     * The real reader, held back until the prepended start document is consumed; null once active
     * or when no start document is used.
     */
    private XMLStreamReader subtree;

    /**
     * Creates a subtree prepended with a dummy start document
     *
     * @see    {@link #SubtreeXMLStreamReader(XMLStreamReader, StartDocument)}
     *
     * @throws XMLStreamException
     */
    public SubtreeXMLStreamReader(final XMLStreamReader subtree) throws XMLStreamException {
        this(subtree, StartEventPrepending.createDummyStartDocumentEvent(null));
    }

    /**
     * Creates a subtree based on the given start <b>document</b>
     *
     * The start document may be obtained using {@link StartEventPrepending#createDummyStartDocumentEvent(String)}.
     *
     * @param   subtree         the reader, positioned on a start element
     * @param   startDocument   the cached start document to be prepended to the subtree or <code>null</code> to base the subtree on a start element
     *
     * @throws  XMLStreamException
     */
    public SubtreeXMLStreamReader(final XMLStreamReader subtree, @Nullable final StartDocument startDocument) throws XMLStreamException {

        // With a start document the first event is START_DOCUMENT at depth 0; without one, the
        // reader is wrapped directly at depth 1.
        super(startDocument == null ? subtree : // based on start element
                                StartEventPrepending.create(startDocument) // based on start document
        );

        this.subtree = startDocument == null ? null : // based on start element
                                               subtree; // based on start document

        // Both variants need the given reader on a start element.
        subtree.require(XMLEvent.START_ELEMENT, null, null);

        // Reads the delegate's event, since the overridden getEventType would still return the
        // unset field.
        this.current = super.getEventType();
    }

    /**
     * Handle subtrees based on a start document's properties
     *
     * @see                       {@link #visitSubtreesAtDepth(int, XMLStreamReader, StartDocument, Consu)}
     */
    public static void visitSubtreesAtDepth(final int depth, final XMLStreamReader source, final Consu<? super SubtreeXMLStreamReader> handler)
                                    throws XMLStreamException
    {
        visitSubtreesAtDepth(depth, source, StartEventPrepending.tryFindStartDocumentEvent(source).orNull(), handler);
    }

    /**
     * <i>Subtree contract:</i> Advance to the given source's next subtree's start element found at the given depth and invoke the given handler with the subtree.
     * Whatever the handler leaves unconsumed of the subtree is skipped afterwards.
     *
     * @param  handler       the consumer of the {@link SubtreeXMLStreamReader} at the given depth which is limited to the subtree cursor i. e. which "hides" the
     *                       parsing state outside of itself.
     *
     * @throws XMLStreamException
     */
    public static void visitSubtreesAtDepth(final int depth, final XMLStreamReader source, @Nullable final StartDocument startDocument,
                                            final Consu<? super SubtreeXMLStreamReader> handler) throws XMLStreamException
    {
        // Depth is counted from where the source stands: on START_DOCUMENT the root element is
        // depth 1, so depth 2 visits each child of the root.
        final DepthXMLStreamReader d = new DepthXMLStreamReader(source);
        while (d.nextStartElementAtDepth(depth)) {
            final SubtreeXMLStreamReader item = //
                startDocument == null ? new SubtreeXMLStreamReader(d) : //
                                      new SubtreeXMLStreamReader(d, startDocument);
            // The handler may consume any part of the subtree; the rest is drained below.
            handler.accept(item);
            // Without draining, the search would find the same start element again and visit it
            // forever.
            while (item.hasNext()) {
                // Advancing the item also advances d, so both depth counters stay in step.
                item.next();
            }
        }
    }

    /**
     * Doesn't close the wrapped reader.
     */
    @Override
    public void close() {}

    /**
     * @return the event type last advanced to within the subtree
     */
    @Override
    public int getEventType() {
        return this.current;
    }

    /**
     * @return <code>#(!<i>is-end-document</i>)</code>
     */
    @Override
    public boolean hasNext() throws XMLStreamException {
        // False once END_DOCUMENT has been synthesized.
        return this.current != XMLEvent.END_DOCUMENT && super.hasNext();
    }

    /**
     * <i>Traversing Contract:</i> Skips an optionally encapsulated {@link StartDocument} and gets the next event from the subtree; once the subtree is left,
     * an end document event is reported.
     *
     * @return                        the type of event advanced to
     * @throws XMLStreamException     on invalid parser-state or if the end document event has already been reported
     */
    @Override
    public int next() throws XMLStreamException {

        final int state = this.current;
        // Depth below 1 means the subtree's end element was already reported; only START_DOCUMENT
        // sits at depth 0 before the subtree begins.
        if (getDepth() < 1 && state != XMLEvent.START_DOCUMENT) {
            if (state == XMLEvent.END_DOCUMENT) {
                // A second call after the synthesized end is an error.
                throw new XMLStreamException("no more events in subtree", getLocation());
            }
            // The source is not advanced, so it stays on the subtree's end element.
            return gotoState(XMLEvent.END_DOCUMENT);
        }

        try {

            return gotoState(super.next());

        }
        catch (final StartEventPrepending.StartEventPrependingConsumed ignored) {

            activateSubtree(); /* Only takes effect if subtree != null. */

            // Reports the START_ELEMENT the real reader already stands on, so the subtree root is
            // not skipped.
            return gotoState(super.getEventType());
        }
    }

    private int gotoState(final int newState) {
        return this.current = newState;
    }

    private void activateSubtree() {
        if (this.subtree != null) {
            setParent(this.subtree);
            // Cleared so the swap, and its depth increment, happen only once.
            this.subtree = null;
        }
    }

}
