/*
 * Fills a search index from the contents of a source index, either fully through the Indexer's
 * create or incrementally by handing a set of statement changes to its add. Each entry point opens
 * or receives both connections and begins a transaction on the source index connection. It then
 * runs the strategy against a reader and commits only the search connection.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.process.Liveness;

/**
 * Utility methods for indexing
 */
public final class IndexingUtils {

	/**
	 * Throws so that the class cannot be instantiated, even reflectively.
	 */
	private IndexingUtils() {
		throw new AssertionError();
	}

	public static void indexAll(SearchIndex theSearchIndex, Index theSource, Indexer theStrategy) throws IndexingException, SearchException, IndexException {
		try (SearchIndexConnection aConn = theSearchIndex.openConnection();
			 IndexConnection aIdxConn = theSource.openConnection()) {
			aIdxConn.begin();
			indexAll(aConn, aIdxConn, theStrategy);
			IndexUtils.rollbackAndRethrow(aIdxConn);
		}
	}

	/**
	 * Expects theSource to already be in a transaction. If the strategy throws, the commit is
	 * skipped and the exception propagates.
	 */
	public static void indexAll(SearchIndexConnection theSearchIndexConn, IndexConnection theSource, Indexer theStrategy) throws IndexingException, SearchException, IndexException {
		try (IndexReader aReader = theSource.getReader()) {
			theSearchIndexConn.begin();
			theStrategy.create(theSearchIndexConn, aReader, Liveness.dummy());
			theSearchIndexConn.commit();
		}
	}

	public static void indexChanges(SearchIndex theSearchIndex, Index theSource, StatementSource theChange, Indexer theStrategy)
		throws IndexingException, SearchException, IndexException {
		try (SearchIndexConnection aConn = theSearchIndex.openConnection();
			 IndexConnection aIdxConn = theSource.openConnection()) {
			aIdxConn.begin();
			try (IndexReader aReader = aIdxConn.getReader()) {
				aConn.begin();
				theStrategy.add(aConn, aReader.getMappings(), theChange, Liveness.dummy());
				aConn.commit();
			}
		}
	}
}
