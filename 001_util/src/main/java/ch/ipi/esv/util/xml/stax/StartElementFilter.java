/*
 * A filter for StAX cursor and event readers that accepts start elements and rejects every other
 * event type.
 */
package ch.ipi.esv.util.xml.stax;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * A {@link StreamFilter} and {@link EventFilter} which only passes start elements.
 *
 *
 */
public class StartElementFilter implements EventFilter, StreamFilter {

    /**
     * Holds no state, so this single shared instance can serve any number of filtered readers.
     */
    public static final StartElementFilter INSTANCE = new StartElementFilter();

    /**
     * Private, so callers must use the shared instance.
     */
    private StartElementFilter() {
    }

    @Override
    public boolean accept(final XMLStreamReader reader) {
        return reader.isStartElement();
    }

    @Override
    public boolean accept(final XMLEvent event) {
        return event.isStartElement();
    }

}
