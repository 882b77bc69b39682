package com.drasator.stark.io;

import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} that ignores every event; subclasses override the events they want.
 */
public abstract class AbstractRDFHandler implements RDFHandler {

    @Override
    public void start() throws RDFHandlerException {
    }

    @Override
    public void end() throws RDFHandlerException {
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws RDFHandlerException {
    }
}
