package com.selrobex.drasator.docs;

import com.selrobex.drasator.api.Connection;
import com.drasator.stark.IRI;

import java.io.InputStream;
import java.nio.file.Path;

/*
 * Interface implemented by all Stardocs connections. Extends com.selrobex.drasator.api.Connection with
 * document-centric elements.
 * 
 */
@Deprecated()
public interface StardocsConnection extends Connection {
	/**
	 * Store the given document using the named extractors, without overwriting an existing document.
	 *
	 * @param theDocName the name of the document.
	 * @param theDocContents the document content.
	 * @param theRDFExtractorNames the names of the RDF extractors to apply.
	 * @param theTextExtractorNames the names of the text extractors to apply.
	 * @return IRI for the indexed document.
	 */
	public default IRI putDocument(final String theDocName, final InputStream theDocContents, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames) {
		return putDocument(theDocName, theDocContents, theRDFExtractorNames, theTextExtractorNames, false);
	}

	/**
	 * Implementations must handle the overwrite flag, since the four-argument default always
	 * passes false to keep an existing document of the same name.
	 */
	public IRI putDocument(final String theDocName, final InputStream theDocContents, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, final boolean overwrite);

	/**
	 * Convenience method to store a document in the connection's database.
	 *  
	 * @param theDocName the name of the document.
	 * @param theDocContents the document content.
	 * @return IRI for the indexed document.
	 */
	public IRI putDocument(final String theDocName, final InputStream theDocContents);

	/**
	 * Convenience method to store a document in the connection's database.
	 *  
	 * @param thePath
	 * @return IRI for the indexed document.
	 */
	IRI putDocument(final Path thePath);

	public InputStream getDocument(final String theDocName);

	public void deleteDocument(final String theDocURI);

	public long documentCount();

	public default void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames) {
		reindex(theRDFExtractorNames, theTextExtractorNames, false);
	}

	/**
	 * Implementations must handle deleteGraphs, since the two-argument default always passes
	 * false.
	 */
	public void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, final boolean deleteGraphs);

	public void clear();
}
