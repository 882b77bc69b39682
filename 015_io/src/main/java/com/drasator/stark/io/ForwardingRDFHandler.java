/*
 * Relays the start, end, handle and namespace events unchanged to one handler fixed at
 * construction. Every method reaches it through delegate() rather than the field, so a subclass
 * that overrides delegate() redirects all four events at once.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} passing every event to another handler; subclasses override the events they change.
 */
public class ForwardingRDFHandler implements RDFHandler {

    private final RDFHandler mDelegate;

    public ForwardingRDFHandler(@Nonnull final RDFHandler theDelegate) {
        // A null delegate fails here, at construction, rather than at the first event.
        mDelegate = Objects.requireNonNull(theDelegate);
    }

    protected RDFHandler delegate() {
        return mDelegate;
    }

    @Override
    public void start() throws RDFHandlerException {
        delegate().start();
    }

    @Override
    public void end() throws RDFHandlerException {
        delegate().end();
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
        delegate().handle(theStatement);
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws RDFHandlerException {
        delegate().namespace(thePrefix, theIRI);
    }
}
