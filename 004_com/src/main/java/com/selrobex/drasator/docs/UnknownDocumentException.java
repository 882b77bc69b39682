package com.selrobex.drasator.docs;

/**
 * An {@link com.selrobex.drasator.docs.BitesException} used to indicate when a document is not found.
 *
 */
public final class UnknownDocumentException extends BitesException {
    /**
     * The constructor is private, so every instance comes from unknown and shares its message
     * format.
     */
    private UnknownDocumentException(String theMessage) {
        super(theMessage);
    }

    /**
     * Returns a {@link UnknownDocumentException} which indicates it occurred attempting to perform action {@code theAction}
     * on document {@code theDocName} which could not be found.
     *
     * @param theAction the action that was attempted
     * @param theDocName the name of the missing document
     * @return the exception
     */
    public static UnknownDocumentException unknown(String theAction, String theDocName) {
        // For ("Cannot remove", "/a.txt") the message is "Cannot remove; the document (/a.txt)
        // does not exist".
        return new UnknownDocumentException(String.format("%s; the document (%s) does not exist", theAction, theDocName));
    }
}
