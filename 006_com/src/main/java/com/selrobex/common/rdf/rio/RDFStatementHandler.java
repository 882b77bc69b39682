package com.selrobex.common.rdf.rio;

import java.io.IOException;

/**
 * 
 * Handles statements as they are loaded.
 * <p/>
 *
 */
public interface RDFStatementHandler {

	/**
	 * Handle the current batch of statements.
	 * 
	 * @param theStatements the current list of statements to load.
	 * @throws IOException if there is an error loading the current batch.
	 */
	void handleStatements(RDFStatementList theStatements) throws IOException;

	/**
	 * Handle a namespace found within the data.
	 * @param thePrefix the namespace prefix
	 * @param theNS the namespace
	 */
	void handleNamespace(String thePrefix, String theNS);

	/**
	 * Called when the data is finished loading.
	 * <p/>
	 * @throws IOException if there is an error finishing.
	 */
	void finish() throws IOException;

	/**
	 * Supplies RDFStatementHandler instances through create().
	 */
	interface Factory {
		RDFStatementHandler create();
	}
}
