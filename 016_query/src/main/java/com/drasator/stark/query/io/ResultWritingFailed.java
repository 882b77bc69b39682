package com.drasator.stark.query.io;

/**
 * Writing query results failed, e.g. because the output could not be written to.
 */
public class ResultWritingFailed extends QueryResultHandlerException {

    public ResultWritingFailed(final String theMessage) {
        super(theMessage);
    }

    public ResultWritingFailed(final Throwable theCause) {
        super(theCause);
    }

    public ResultWritingFailed(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
