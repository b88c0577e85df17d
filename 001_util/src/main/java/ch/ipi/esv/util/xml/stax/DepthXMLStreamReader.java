package ch.ipi.esv.util.xml.stax;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * This delegating reader provides a depth counter of the current parsing state on top of an arbitrary XMLStreamReader. It may be used to traverse <b>vertically into
 * subtrees</b> (i.e. operating on substructures vertically).
 *
 */
public class DepthXMLStreamReader
  extends StreamReaderDelegate
{

    private int depth;

    /**
     * create initial depth counter based on the current state.
     */
    public DepthXMLStreamReader(final XMLStreamReader r) {
        super(r);
        // A reader already on a start element counts that element as entered: depth 1, otherwise
        // 0.
        this.depth = r.getEventType() == XMLEvent.START_ELEMENT ? 1 : 0;
    }

    /**
     * set new delegating reader - {@link #setParent(XMLStreamReader)} contract: adjust depth counter based on the source parameters parsing state
     */
    @Override
    public void setParent(final XMLStreamReader reader) {
        super.setParent(reader);
        // The new reader's current event is added to the count rather than resetting it; a parent
        // standing on START_ELEMENT adds 1.
        adjustDepth(reader.getEventType());
    }

    public int getDepth() {
        return this.depth;
    }

    /**
     * adjust the depth counter: increase for start element, decrease for end element.
     */
    protected void adjustDepth(final int state) {
        // For <a><b/></a> read from the document start: start a gives 1, start b 2, end b 1, end a
        // 0. An end element thus reports one less than its start.
        if (state == XMLEvent.START_ELEMENT) {
            this.depth++;
        }
        else if (state == XMLEvent.END_ELEMENT) {
            this.depth--;
        }
    }

    /**
     * <i>Traversing Contract:</i> Advance to next start element at given position
     *
     * @param  level the element depth searched for after advancing
     *
     * @return       {@code true} if there is such a element found at the given depth
     * @throws       XMLStreamException
     */
    public boolean nextStartElementAtDepth(final int level) throws XMLStreamException {
        return nextAtDepth(XMLStreamConstants.START_ELEMENT, level);
    }

    protected boolean nextAtDepth(final int type, final int level) throws XMLStreamException {
        // The current event is checked first. A reader already on a matching start element returns
        // true without moving, so callers must advance past it before searching again.
        while (getEventType() != type || getDepth() != level) {
            if (!hasNext()) {
                // End of stream: the reader stays on its last event.
                return false;
            }
            next();
        }
        return true;
    }

    /**
     * <i>Traversing Contract:</i> Get next event from stream according to base step - adjusting depth
     *
     * @return     the type of event advanced to
     * @throws     XMLStreamException
     */
    @Override
    public int next() throws XMLStreamException {
        final int next = super.next();
        adjustDepth(next);
        return next;
    }

    /**
     * <i>Traversing Contract:</i> Advance to next tag according to base step - adjusting depth
     *
     * @return     the type of event advanced to
     * @throws     XMLStreamException if anything other than a start or end tag is reached
     */
    @Override
    public int nextTag() throws XMLStreamException {
        // Advancing through this.next() keeps the depth right for every skipped event; the
        // delegate's nextTag would bypass the count.
        int eventType = next();
        while (eventType == XMLStreamConstants.CHARACTERS && isWhiteSpace() // skip whitespace
               || eventType == XMLStreamConstants.CDATA && isWhiteSpace() // skip whitespace
               || eventType == XMLStreamConstants.SPACE || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION || eventType == XMLStreamConstants.COMMENT) {
            eventType = next();
        }
        if (eventType != XMLStreamConstants.START_ELEMENT && eventType != XMLStreamConstants.END_ELEMENT) {
            throw new XMLStreamException("expected start or end tag, but got type " + eventType, getLocation());
        }
        return eventType;
    }

    @Override
    public String getElementText() throws XMLStreamException {
        final String ret = super.getElementText();
        // The delegate reads the text and stops on the END_ELEMENT without passing through next().
        // The start element's increment is therefore undone by hand, once.
        while (super.getEventType() != XMLEvent.END_ELEMENT) {
            super.next();
        }
        this.depth--;
        return ret;
    }

}
