/*
 * Operations of a documents connection: storing a file as a named document whose extracted RDF and
 * text are indexed, reading, sizing and removing documents, counting them, clearing all of them,
 * and reindexing. The default overloads funnel into the forms that take a keep-assertions flag and
 * pass false. setConnection supplies the database connection.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.drasator.stark.IRI;

import java.io.InputStream;
import java.nio.file.Path;

public interface ConnectableBitesConnection extends ConnectableConnection {

	default IRI putDocument(final Path theFile, final Iterable<String> theRDFExtractorNames, final Iterable<String> theTextExtractorNames) {
		// The document is named after the file's last path element, so /tmp/in/report.pdf is
		// stored as "report.pdf".
		return putDocument(theFile.getFileName().toString(), theFile, theRDFExtractorNames, theTextExtractorNames);
	}

	default IRI putDocument(final String theDocName, final Path theFile, final Iterable<String> theRDFExtractorNames, final Iterable<String> theTextExtractorNames) {
		return putDocument(theDocName, theFile, theRDFExtractorNames, theTextExtractorNames, false);
	}

	IRI putDocument(String theDocName, Path theFile, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions);

	/**
	 * Returns an input stream over the contents of the named document.
	 *
	 * @param theDocName the document name
	 */
	InputStream getDocument(String theDocName);

	default void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames) {
		reindex(theRDFExtractorNames, theTextExtractorNames, false);
	}

	void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions);

	long getDocumentSize(String theDocName);

	void removeDocument(String theDocName);

	long documentCount();

	void clear();

	void setConnection(DatabaseConnection theConnection);
}
