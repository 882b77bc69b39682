package com.selrobex.drasator.search;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.process.Liveness;

/**
 * <p>Interface for implementations which can index full or partial content.</p>
 *
 */
public interface Indexer {

	/**
	 * Create a full-text index from the data contained in the source.
	 *
	 * @param theTarget     the connection to the target search index
	 * @param theSource     the statement source
	 * @param theCancelled  to check if the indexing is cancelled
	 * @throws IndexingException on error during index creation
	 */
	void create(SearchIndexConnection theTarget, IndexReader theSource, Liveness theCancelled) throws IndexingException;

	/**
	 * Add a change to the existing full-text index.
	 *
	 * @param theTarget         the connection to the target search index
	 * @param theDictionary     the dictionary of the index to which the changes will be applied
	 * @param theAdditions      the changes to be applied
	 * @param theCancelled      to check if the indexing is cancelled
	 * @throws IndexingException on error during indexing
	 */
	void add(SearchIndexConnection theTarget, MappingDictionary theDictionary, StatementSource theAdditions, CancelCheck theCancelled) throws IndexingException;

	/**
     * Remove statements from the existing full-text index.
	 *
	 * @param theTarget         the connection to the target search index
	 * @param theDictionary     the dictionary of the index to which the changes will be applied
	 * @param thedMinus       the changes to be applied
     * @param theCancelled      to check if the indexing is cancelled
     *
	 * @throws IndexingException on error during indexing
	 */
    boolean remove(SearchIndexConnection theTarget, IndexReader theDictionary, StatementSource thedMinus, CancelCheck theCancelled) throws IndexingException;
}
