package com.selrobex.drasator.docs;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * A generic interface to a document store.
 */
public interface DocumentStore extends Closeable {

    /**
     * Returns the size of the document store
     * @return the number of documents stored
     */
    long size();

    /**
     * Update the state of the document store, returning the document's new path.
     *
     * @param theDocument the document to be updated.
     * @return the new path of the document in the store if the update was successful
     * @throws com.selrobex.drasator.docs.BitesException if the given document does not exist
     */
    Path update(final Path theDocument) throws BitesException;

    /**
     * Variant of update that takes the content as a stream under a logical document name instead
     * of an existing path, and returns the document's path in the store. This contract does not
     * say who closes theContent, so callers should not assume that it has been closed.
     */
    Path update(final String theDocName, InputStream theContent) throws BitesException;

    /**
     * Remove the document with the {@code theDocName} from the document store.
     *
     * @param theDocName the document name
     * @throws com.selrobex.drasator.docs.BitesException if the given document does not exist
     */
    void remove(final String theDocName) throws BitesException;

    /**
     * Returns the path associated with {@code theDocName} if it is present in the store, otherwise
     * throws an exception.
     *
     * @param theDocName the document name
     * @return the path of the document in the store
     * @throws com.selrobex.drasator.docs.BitesException if the given document does not exist
     */
    Path get(final String theDocName) throws BitesException;

    /**
     * Returns true if the document store contains the document  {@code theDocName}, otherwise false.
     *
     * @param theDocName the document name
     * @return whether the document is in the store
     */
    boolean contains(final String theDocName) throws BitesException;

    /**
     * Remove all documents from the store.
     * @throws com.selrobex.drasator.docs.BitesException if an internal error is encountered in the document store
     */
    void clear() throws BitesException;
}
