/*
 * Contract for a database connection that stores documents by name, tied to a database connection
 * set beforehand. Each stored document is identified by an IRI, and it can be read back, measured,
 * removed, counted or cleared.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;

import java.io.InputStream;
import java.nio.file.Path;

import org.openrdf.model.IRI;

public interface ConnectableStardocsConnection extends ConnectableConnection {

	void setConnection(DatabaseConnection theConnection);

	/**
	 * Uses the source file's own name as the document name, so a path ending in "report.pdf" is
	 * stored as "report.pdf".
	 */
	default IRI putDocument(Path theSource, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames) {
		return this.putDocument(theSource.getFileName().toString(), theSource, theRDFExtractorNames, theTextExtractorNames);
	}

	/**
	 * @return the iri of the document
	 */
	IRI putDocument(String theDocName, Path theSource, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames);
	
	InputStream getDocument(String theDocName);

	long getDocumentSize(String theDocName);

    void removeDocument(String theDocName);

	long documentCount();

	void clear();

}
