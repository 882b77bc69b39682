/*
 * Listens for dictionary entry removals and deletes the matching full-text documents inside one
 * index transaction opened at start. Each removed id becomes a Lucene term queued in a
 * ConcurrentBuffer, whose process callback deletes the queued terms in batches. Finish commits, or
 * rolls back once opening the connection or any removal has failed, and the connection is then
 * closed.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.waldo.ConcurrentBuffer;
import com.selrobex.drasator.search.waldo.LuceneUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.lucene.index.Term;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SearchVacuumer implements DictionaryListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchIndex.class);
	private final SearchIndex mSearchIndex;
	private volatile Remover mRemover;
	/**
	 * Once set, later removals are skipped and finish rolls back instead of committing.
	 */
	private volatile boolean mFailed = false;

	SearchVacuumer(SearchIndex theSearchIndex) {
		mSearchIndex = theSearchIndex;
	}

	@Override
	public void onEntryRemoved(long theId, ByteBuffer theByteBufferValue) {
		if (mFailed) {
			return;
		}
		try {
			mRemover.remove(theId);
		} catch (Exception theE) {
			mFailed = true;
			LOGGER.error("Unable to remove a literal from the full-text search index, stop vacuuming", theE);
		}
	}

	@Override
	public void start() {
		// Must run before any onEntryRemoved call; if opening fails, mRemover stays null and
		// mFailed is set.
		mRemover = remover();
	}

	private Remover remover() {
		try {
			return new Remover(mSearchIndex.openConnection());
		} catch (SearchException theE) {
			mFailed = true;
			LOGGER.error("Unable to obtain a connection to the full-text search index", theE);
		}
		return null;
	}

	@Override
	public void finish() {
		// No connection was opened, so there is nothing to commit or close.
		if (mRemover == null) {
			return;
		}
		// Handing the remover to AutoCloser ties closing the connection to the commit-or-rollback
		// step.
		AutoCloser.close(
				() -> {
					if (mFailed) {
						mRemover.rollback();
					} else {
						mRemover.commit();
					}
				},
				mRemover
		);
	}

	private static final class Remover extends ConcurrentBuffer<Term> implements AutoCloseable {
		final SearchIndexConnection mSearchIndexConnection;

		Remover(SearchIndexConnection theSearchIndexConnection) throws SearchException {
			mSearchIndexConnection = theSearchIndexConnection;
			// The transaction begins here, so finish's commit or rollback covers every deletion
			// made through this connection.
			mSearchIndexConnection.begin();
		}

		synchronized void remove(long theLiteralID) throws Exception {
			enqueue(LuceneUtils.term(theLiteralID));
		}

		void commit() throws SearchException {
			mSearchIndexConnection.commit();
		}

		void rollback() throws SearchException {
			mSearchIndexConnection.rollback();
		}

		@Override
		public void process(BufferList<Term> theBuffer) throws Exception {
			// Locking the connection keeps batch deletions from running on it concurrently.
			synchronized (mSearchIndexConnection) {
				if (!theBuffer.isEmpty()) {
					// Copies only the first size elements into a Term array, because the backing
					// array may be longer than the number of queued terms.
					mSearchIndexConnection.deleteDocuments(Arrays.copyOf((Object[]) theBuffer.array(), theBuffer.size(), Term[].class));
				}
			}
		}

		@Override
		public void close() throws SearchException {
			mSearchIndexConnection.close();
		}
	}
}
