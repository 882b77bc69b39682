// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.exceptions.PelletException
package com.clarkparsia.pellet.api.exceptions;

/**
 * A failure of the reasoner.
 */
public class PelletException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PelletException(final String theMessage) {
        super(theMessage);
    }

    public PelletException(final Throwable theCause) {
        super(theCause);
    }

    public PelletException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
