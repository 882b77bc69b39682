/*
 * Rebuilds or incrementally updates a search index by running every injected Indexer against an
 * IndexReader. Both index methods wrap each indexer in a RunIndexer task, add the tasks to an
 * ExecutionGroup and wait for all of them. The group is concurrent over the injected executor when
 * one is present, otherwise sequential. Only the full path clears the index first.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.process.Liveness;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexingStrategy {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexingStrategy.class);

	private final Iterable<Indexer> mIndexers;
	private final ExecutorService mExecutor;

	@Inject
	public IndexingStrategy(OptionalConstructorParam<ExecutorService> theExecutor, OptionalConstructorParam<Set<Indexer>> theIndexers) {
		// With no injected set the strategy holds no indexers, so a full index only clears the
		// search index.
		mIndexers = theIndexers.or(Collections.emptySet());
		// Null here selects a sequential group in both index methods.
		mExecutor = theExecutor.orNull();
	}

	/**
	 * Index the given data using the registered indexers
	 *
	 * @param theSearchIndex the search index to write indexing results into
	 * @param theSource the database to read data from
	 * @throws IndexingException
	 */
	public void index(SearchIndexConnection theSearchIndex, IndexReader theSource) throws IndexingException {
		LOGGER.debug("Indexing database");

		try {
			// Clearing first means the index afterwards holds only what this pass writes.
			theSearchIndex.deleteAll();

			ExecutionGroup aGroup = mExecutor != null ? ExecutionGroup.concurrent(mExecutor) : ExecutionGroup.sequential();

			for (Indexer aIndexer : mIndexers) {
				// The null change marks each task as a full build rather than an incremental add.
				aGroup.add(new RunIndexer(aIndexer, theSearchIndex, theSource, null));
			}
			
			aGroup.executeAndWait();
		}
		catch (Exception e) {
			// An IndexingException raised inside a task and wrapped by the group is rethrown as
			// is; any other failure is wrapped in a new IndexingException.
			Throwables.propagateIfInstanceOf(e.getCause(), IndexingException.class);
			throw new IndexingException(e);
		}
	}


	/**
	 * Index the given data using the registered indexers
	 *
	 * @param theSearchIndex the search index to write indexing results into
	 * @param theSource the database to read data from
	 * @throws IndexingException
	 */
	public void index(SearchIndexConnection theSearchIndex, IndexReader theSource, StatementSource theChange) throws IndexingException {
		LOGGER.debug("Re-indexing");

		ExecutionGroup aGroup = mExecutor != null ? ExecutionGroup.concurrent(mExecutor) : ExecutionGroup.sequential();
		
		try {
			for (Indexer aIndexer : mIndexers) {
				aGroup.add(new RunIndexer(aIndexer, theSearchIndex, theSource, theChange));
			}

			aGroup.executeAndWait();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IndexingException.class);
			throw new IndexingException(e);
		}
	}

	private static final class RunIndexer implements Callable<Void> {

		private final Indexer mIndexer;
		private final SearchIndexConnection mSearchConn;
		private final IndexReader mReader;
		private final StatementSource mChange;
	
		public RunIndexer(Indexer theIndexer, SearchIndexConnection theSearchIndex, IndexReader theSource, StatementSource theChange) {
			mIndexer = theIndexer;
			mSearchConn = theSearchIndex;
			mReader = theSource;
			mChange = theChange;
		}
		
		@Override
		public Void call() throws Exception {
			// A null change, as passed by the full index method, builds from the whole reader;
			// otherwise only the changed statements are added, using the reader's mappings.
			if (mChange == null) {
				mIndexer.create(mSearchConn, mReader, Liveness.dummy());
			}
			else {
				mIndexer.add(mSearchConn, mReader.getMappings(), mChange, Liveness.dummy());
			}
			return null;
		}
		
	}
}
