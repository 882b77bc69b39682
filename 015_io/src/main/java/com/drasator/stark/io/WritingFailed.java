package com.drasator.stark.io;

/**
 * Writing RDF failed, e.g. because the output could not be written to.
 */
public class WritingFailed extends RDFHandlerException {

    public WritingFailed(final String theMessage) {
        super(theMessage);
    }

    public WritingFailed(final Throwable theCause) {
        super(theCause);
    }

    public WritingFailed(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
