/*
 * Declares a connection that stores, reads, deletes and counts named documents. Each putDocument
 * overload returns an IRI, and only the first takes tags and annotations.
 */
package com.selrobex.drasator.docs;

import com.selrobex.drasator.api.Connection;

import java.io.InputStream;
import java.nio.file.Path;

import org.openrdf.model.IRI;

public interface StardocsConnection extends Connection {
    IRI putDocument(String pName, InputStream pContent, Iterable<String> pTags, Iterable<String> pAnnotations);
    IRI putDocument(String pName, InputStream pContent);

    IRI putDocument(Path pPath);

    InputStream getDocument(String pName);

    void deleteDocument(String pDocumentName);
    long documentCount();
    void clear();


}
