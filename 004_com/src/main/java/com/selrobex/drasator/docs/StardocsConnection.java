package com.selrobex.drasator.docs;

import com.selrobex.drasator.api.Connection;

import java.io.InputStream;
import java.nio.file.Path;

import org.openrdf.model.IRI;

/**
 * Provides accessors to Stardocs API
 *
 */
public interface StardocsConnection extends Connection {

	/**
	 * Add an document to the Stardocs document store. The document will be automatically indexed.
	 *
	 * @param the_name			The key to store the document by
	 * @param the_contents  	The contents of the document
	 * @param the_rdfExtractors	The RdfExtractor names to be used
	 * @param the_textExtractors The TextExtractor names to be used
	 * @return the identifier assigned to the new resource
	 */
	default IRI putDocument(String the_name, InputStream the_contents, Iterable<String> the_rdfExtractors, Iterable<String> the_textExtractors) {
		// Delegates with overwrite fixed to false, so this form never asks to replace a document
		// already stored under the same name. Callers that need replacement must use the
		// five-argument form, which is the only one an implementation has to provide for this
		// pair.
		return putDocument(the_name, the_contents, the_rdfExtractors, the_textExtractors, false);
	}

	/**
	 * Add an document to the Stardocs document store. The document will be automatically indexed.
	 *
	 * @param the_name			The key to store the document by
	 * @param the_contents  	The contents of the document
	 * @param the_rdfExtractors	The RdfExtractor names to be used
	 * @param the_textExtractors The TextExtractor names to be used
	 * @param the_overwrite		Whether to overwrite an existing document
	 * @return the identifier assigned to the new resource
	 */
	IRI putDocument(String the_name, InputStream the_contents, Iterable<String> the_rdfExtractors, Iterable<String> the_textExtractors, boolean the_overwrite);


	/**
	 * Add an document to the Stardocs document store. The document will be automatically indexed.
	 *
	 * @param the_name		The key to store the document by
	 * @param the_data  	The contents of the document
	 * @return the identifier assigned to the new resource
	 */
	IRI putDocument(String the_name, InputStream the_data);

	/**
	 * Add an document to the Stardocs document store. The file will be automatically indexed.
	 *
	 * @param the_path the file to load as a resource
	 * @return the identifier assigned to the new resource
	 */
	IRI putDocument(Path the_path);

	/**
	 * Returns the document associated with the name
	 * @param the_name the key to fetch the doc for
	 * @return the contents of the associated document
	 */
	InputStream getDocument(final String the_name);

	/**
	 * Remove an document from the Stardocs document store.
	 * @param the_name the key to delete the document by
	 */
	void deleteDocument(final String the_name);

	/**
	 * @return the number of documents in the associated Stardocs store
	 */
	long documentCount();

	/**
	 * Reindex the stored documents with the given extractors, without forcing a new graph.
	 */
	default void reindex(Iterable<String> the_rdfExtractors, Iterable<String> the_textExtractors) {
		// Delegates with forceNewGraph fixed to false. Callers that need a new graph must call the
		// three-argument form directly, which is the only one an implementation has to provide for
		// this pair.
		reindex(the_rdfExtractors, the_textExtractors, false);
	}

	/**
	 * Reindex the stored documents with the given extractors.
	 *
	 * @param the_rdfExtractors		The RdfExtractor names to be used
	 * @param the_textExtractors	The TextExtractor names to be used
	 * @param the_forceNewGraph		Whether to force a new graph
	 */
	void reindex(Iterable<String> the_rdfExtractors, Iterable<String> the_textExtractors, boolean the_forceNewGraph);


	/**
	 * Clear database and stardocs document store.
	 */
	void clear();
}
