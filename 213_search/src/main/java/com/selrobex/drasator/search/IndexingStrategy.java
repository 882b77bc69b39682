package com.selrobex.drasator.search;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.IndexReader;

/**
 * <p>A strategy for how to build documents from RDF</p>
 *
 */
public interface IndexingStrategy {

	/**
	 * <p>Index the full RDF repository, adding all statements to the given search index connection</p>
	 *
	 * @param theSearchConn  the connection to the search index <b>already within a transaction</b>
	 * @param theRdfReader    the RDF reader from which to fetch the statements
	 * @throws IndexingException if there is a problem indexing the statements into the search index
	 */
	public void index(SearchIndexConnection theSearchConn, IndexReader theRdfReader) throws IndexingException;

	/**
	 * <p>Add all statements in the specified change to the search index.</p>
	 *
	 * @param theSearchConn  a connection to the search index <b>already within a transaction</b>
	 * @param theRdfReader    the RDF reader
	 * @param theChange      the statement data to use when indexing
	 * @throws IndexingException if there is a problem indexing the statements into the search index
	 */
	public void index(SearchIndexConnection theSearchConn, IndexReader theRdfReader, StatementSource theChange) throws IndexingException;
}
