/*
 * Gives AutoCloseable classes callbacks that run on close. onClose queues handlers in a lazily
 * created list and returns this cast to C for chaining. close runs the doClose hook and then the
 * handlers, even when doClose throws; both methods are synchronized.
 */
package ch.ipi.esv.util.type;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * Default/mixin implementation for AutoCloseable with onClose support.
 */
public class CloseHandlerSupport<C> implements AutoCloseable, WithCloseHandlers<C> {

    @CheckForNull
    private List<Runnable> closeHandlers = null;

    @Override
    public synchronized C onClose( Runnable closeHandler ) {
        if ( this.closeHandlers == null ) {
            this.closeHandlers = Lists.newLinkedList();
        }
        this.closeHandlers.add( closeHandler );
        return Casting.<C>cast( this );
    }

    @Override
    public synchronized void close() throws Exception {
        try {
            doClose();
        } finally {
            runHandlers();
        }
    }

    protected void doClose() {
    }

    private void runHandlers() {
        //noinspection ConstantConditions
        final List<Runnable> h = closeHandlers;
        if ( h == null || h.isEmpty() ) {
            return;
        }
        // The list is cleared before running, so a second close finds no handlers and runs none
        // twice.
        closeHandlers = null;
        MultiCauses.collecting( new Runnable() {
            @Override
            public void run() {
                for ( Runnable handler : h ) {
                    try {
                        handler.run();
                    } catch ( Exception e ) {
                        // A failure is collected instead of rethrown, so the later handlers still
                        // run.
                        MultiCauses.collect( "close handler failed", e );
                    }
                }
            }
        } );
    }

}
