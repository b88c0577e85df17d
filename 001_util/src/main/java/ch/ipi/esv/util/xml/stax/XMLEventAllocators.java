package ch.ipi.esv.util.xml.stax;

import com.ctc.wstx.evt.DefaultEventAllocator;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.xml.stream.util.XMLEventAllocator;

/**
 * Looks up event allocators without letting a failure escape.
 */
public class XMLEventAllocators {

    private XMLEventAllocators()
    {
    }

    /**
     * Tries to obtain a new event allocator from the global {@link DefaultEventAllocator}; absent if that fails.
     */
    @Nonnull
    public static Optional<XMLEventAllocator> tryFindXMLEventAllocator()
    {
        try {
            // A new allocator per call instead of sharing the default one.
            return Optional.of(DefaultEventAllocator.getDefaultInstance().newInstance());
        }
        catch (final RuntimeException e) {
            // Runtime failures of the lookup are reported as absent.
            return Optional.absent();
        }
    }
}
