package com.selrobex.drasator.docs.extraction;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;

import java.nio.file.Path;

import org.openrdf.model.IRI;

/**
 * Interface to implemented by components that extract 'something' from a document
 * @param <Result> the result type of an extraction
 */
public interface Extractor<Result> {

	/**
	 * Extract 'something' out of a document
	 * @param theConnection a connection to the database, in case that's needed
	 * @param theDocId the RDF resource representing the document, which may have been
	 *                 created by another extractor
	 * @param theDocContents a path to the file containing the document contents
	 * @return an object representing the extraction result
	 * @throws StardocsException if an exception occurs during extraction
	 */
	Result extract(DatabaseConnection theConnection, IRI theDocId, Path theDocContents) throws StardocsException;
}
