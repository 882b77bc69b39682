package eu.raltefen.api.mapping.impl;

/**
 * Thrown when a graph does not describe valid R2RML mappings.
 */
public class InvalidR2RMLMappingException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidR2RMLMappingException(String theMessage) {
        super(theMessage);
    }

    public InvalidR2RMLMappingException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }
}
