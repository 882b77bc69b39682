package com.selrobex.drasator.docs;

/**
 * <p>Exception indicating that a document of the given name does not exist in the store.</p>
 *
 */
public final class UnknownDocumentException extends BitesException {
    /**
     * Package-private; callers outside the package go through unknown().
     */
    UnknownDocumentException(final String theMessage) {
        super(theMessage);
    }

    /**
     * Create a new UnknownDocumentException for the given document and action.
     *
     * @param theAction The action that was attempted (e.g. Cannot get document) for more context
     * @param theDocName The document name
     * @return a new UnknownDocumentException
     */
    public static UnknownDocumentException unknown(final String theAction, final String theDocName) {
        // For example, unknown("Cannot get document", "a.pdf") gives "Cannot get document; the
        // document (a.pdf) does not exist".
        return new UnknownDocumentException(String.format("%s; the document (%s) does not exist", theAction, theDocName));
    }
}
