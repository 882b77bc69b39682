package com.selrobex.drasator.search;

import com.selrobex.drasator.index.Index;

import java.io.File;

/**
 * Provide {@link SearchIndex} instances
 *
 */
public interface SearchIndexFactory {

	/**
	 * Open a new in-memory search index
	 */
	public SearchIndex create() throws SearchException;

	/**
	 * Open a new open search index in the given directory
	 *
	 * @throws SearchException
	 */
	public SearchIndex create(final File theDir) throws SearchException, ObsoleteIndexException;

	/**
	 * Create a reindexed view of the current index
	 *
	 * @throws SearchException
	 */
	public SearchIndex create(final File theDir, final Index theDb, final IndexingStrategy theStrategy) throws SearchException, IndexingException;
}
