/*
 * An unchecked exception that an RDF handler throws when it cannot handle an event, built from a
 * message, a cause, or both.
 */
package com.drasator.stark.io;

/**
 * An {@link RDFHandler} could not handle an event.
 */
public class RDFHandlerException extends RuntimeException {

    public RDFHandlerException(final String theMessage) {
        super(theMessage);
    }

    public RDFHandlerException(final Throwable theCause) {
        super(theCause);
    }

    public RDFHandlerException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
