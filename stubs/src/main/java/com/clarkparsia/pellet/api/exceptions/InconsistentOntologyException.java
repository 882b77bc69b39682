// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException
package com.clarkparsia.pellet.api.exceptions;

/**
 * Thrown when a reasoning task needs a consistent knowledge base and the knowledge base is not.
 */
public class InconsistentOntologyException extends PelletException {

    private static final long serialVersionUID = 1L;

    public InconsistentOntologyException(final String theMessage) {
        super(theMessage);
    }
}
