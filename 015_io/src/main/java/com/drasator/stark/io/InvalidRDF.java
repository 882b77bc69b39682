/*
 * Carries an optional input position alongside the message, using -1 as the missing value. When a
 * line is known, the position is also written into the message text.
 */
package com.drasator.stark.io;

/**
 * The input is not valid RDF of its format. Line and column are -1 when unknown.
 */
public class InvalidRDF extends RuntimeException {

    private final long mLineNumber;

    private final long mColumnNumber;

    public InvalidRDF(final String theMessage) {
        this(theMessage, -1, -1);
    }

    public InvalidRDF(final String theMessage, final long theLineNumber, final long theColumnNumber) {
        super(theLineNumber < 0 ? theMessage : theMessage + " [line " + theLineNumber + (theColumnNumber < 0 ? "" : ", column " + theColumnNumber) + "]");
        mLineNumber = theLineNumber;
        mColumnNumber = theColumnNumber;
    }

    /**
     * A wrapped cause carries no position, so both getters return -1.
     */
    public InvalidRDF(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
        mLineNumber = -1;
        mColumnNumber = -1;
    }

    public long getLineNumber() {
        return mLineNumber;
    }

    public long getColumnNumber() {
        return mColumnNumber;
    }
}
