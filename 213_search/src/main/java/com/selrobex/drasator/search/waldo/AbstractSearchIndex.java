/*
 * Opens a Lucene index directory and hands out connections to it from a pool. The constructor
 * first writes an empty commit into a directory that holds no files, then builds the pool, whose
 * factory makes each connection over the same directory and search limit. openConnection wraps a
 * pooled connection so that closing the wrapper releases it to the pool instead of closing it, and
 * close shuts the pool down. Obtaining and releasing both lock the pool object, so the two never
 * overlap for one index.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.pool.ApachePoolConfig;
import com.selrobex.common.pool.DefaultPoolableObjectFactory;
import com.selrobex.common.pool.Pool;
import com.selrobex.common.pool.PoolConfig;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.Searchable;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for a <code>SearchIndex</code> implementation. This handles the connection pool and implements close()
 * and getDirectory().
 *
 *
 */
abstract class AbstractSearchIndex implements SearchIndex {

	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSearchIndex.class);

	/**
	 * Shared by every pooled connection; the factory reads it each time it makes one.
	 */
	private final Directory mDir;
	protected final SearchLimit mLimit;
	private final Pool<SearchIndexConnection, Exception> mConnectionPool;

	protected AbstractSearchIndex(Directory theDir, SearchLimit theLimit) {
		mDir = theDir;
		mLimit = theLimit;

		try {
			// An empty directory gets a CREATE-mode writer and one commit, so it holds an index
			// before the pool makes any connection; a directory with any file in it is left as it
			// is.
			if (mDir.listAll().length == 0) {
				IndexWriterConfig aConfig = DocumentSearchIndexConnection.getIndexWriterConfig();
				aConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

				IndexWriter writer = new IndexWriter(mDir, aConfig);

				writer.commit();
				writer.close();
			}
		}
		catch (Exception e) {
			// A failure here is only logged: construction goes on and the pool is still built.
			LOGGER.warn("Index init failed.", e);
		}

		// Settings passed to the pool: at most 1000 pooled and 100 idle, a 30-second expiration,
		// and growth when at capacity.
		PoolConfig<SearchIndexConnection, Exception> aPoolConfig = new ApachePoolConfig<SearchIndexConnection, Exception>(new SearchIndexConnectionPoolableObjectFactory())
				.maxPool(1000)
				.maxIdle(100)
				.expiration(30, TimeUnit.SECONDS)
				.growAtCapacity();

		mConnectionPool = aPoolConfig.create();

	}

	@Override
	public void close() {
		// A failed shutdown is logged and not rethrown, so close does not pass on an exception
		// from the pool.
		try {
			mConnectionPool.shutdown();
		}
		catch (Exception e) {
			LOGGER.warn("Could not cleanly shut down connection pool in Waldo index", e);
		}
	}

	/**
	 * Returns the Lucene <code>Directory</code> for this index
	 */
	protected Directory getDirectory() {
		return mDir;
	}

	@Override
	public SearchIndexConnection openConnection() throws SearchException {
		// Locks the same object as PooledSearchIndexConnection.close, so an obtain and a release
		// cannot overlap; any failure to obtain becomes a SearchException.
		synchronized (mConnectionPool) {
			try {
				return new PooledSearchIndexConnection(mConnectionPool.obtain());
			}
			catch (Exception e) {
				throw new SearchException(e);
			}
		}
	}

	/**
	 * Makes and destroys the pooled connections; as an inner class it reads the enclosing index's
	 * directory and limit.
	 */
	private class SearchIndexConnectionPoolableObjectFactory extends DefaultPoolableObjectFactory {

		private SearchIndexConnectionPoolableObjectFactory() {
			super(null);
		}

		@Override
		public Object makeObject() throws Exception {
			return new DocumentSearchIndexConnection(mDir, mLimit);
		}

		@Override
		public void destroyObject(Object theO) throws Exception {
			// Objects that are not SearchIndexConnection instances are dropped without being
			// closed.
			if (theO instanceof SearchIndexConnection) {
				((SearchIndexConnection)theO).close();
			}
		}
	}

	/**
	 * Connection which returns itself to the pool when closed
	 */
	private class PooledSearchIndexConnection extends DelegatingSearchIndexConnection {

		/**
		 * Guarded by the pool lock, so a second close on the same wrapper does not release the
		 * connection twice.
		 */
		private boolean mReleased;

		private PooledSearchIndexConnection(SearchIndexConnection theConn) {
			super(theConn);
		}

		/**
		 * Hands the underlying connection back to the pool, not this wrapper. The underlying
		 * connection is not closed here, and nothing happens if it already reports closed or this
		 * wrapper has already handed it back.
		 */
		public void close() throws SearchException {
			if (isOpen()) {
				synchronized (mConnectionPool) {
					if (mReleased) {
						return;
					}
					try {
						mConnectionPool.release(getConnection());
						// Set only after release succeeds, so a failed release leaves the next
						// close free to try again.
						mReleased = true;
					}
					catch (Exception e) {
						throw new SearchException(e);
					}
				}
			}
		}
	}

	/**
	 * Provides a light wrapper around a <code>SearchIndexConnection</code> which delegates on all methods it and
	 * allows some sort of functionality to be placed around it. They key part here is that this class implements
	 * <code>SearchIndexConnection</code> allowing it to be returned in place of the original.
	 */
	private static class DelegatingSearchIndexConnection implements SearchIndexConnection {
		/**
		 * The wrapped connection; every method below forwards to it unchanged.
		 */
		private final SearchIndexConnection mConn;

		private DelegatingSearchIndexConnection(SearchIndexConnection theConn) {
			Preconditions.checkNotNull(theConn, "Cannot delegate to a null search index connection");
			mConn = theConn;
		}

		/**
		 * Used by the pooled subclass to hand the wrapped connection, not the wrapper, back to the
		 * pool.
		 */
		SearchIndexConnection getConnection() {
			return mConn;
		}

		public boolean deleteDocument(int theDoc) throws IOException {
			return mConn.deleteDocument(theDoc);
		}

		public void deleteDocument(Term theTerm) throws IOException {
			mConn.deleteDocument(theTerm);
		}

		public boolean isOpen() {
			return mConn.isOpen();
		}

		public void deleteAll() throws IOException {
			mConn.deleteAll();
		}

		public TopDocs search(Query theQuery, int theNumResults) throws IOException {
			return mConn.search(theQuery, theNumResults);
		}

		public TopDocs search(Query theQuery, int theNumResults, Sort theSort) throws IOException {
			return mConn.search(theQuery, theNumResults, theSort);
		}

		public Document doc(int theDocNumber) throws IOException {
			return mConn.doc(theDocNumber);
		}

		public int numDocs() throws IOException {
			return mConn.numDocs();
		}

		public void addDocument(Document theDocument) throws IOException {
			mConn.addDocument(theDocument);
		}

		public void deleteDocuments(Query theTerm) throws IOException {
			mConn.deleteDocuments(theTerm);
		}

		public void begin() throws SearchException {
			mConn.begin();
		}

		public void commit() throws SearchException {
			mConn.commit();
		}

		public void rollback() throws SearchException {
			mConn.rollback();
		}

		/**
		 * Closes the wrapped connection itself; PooledSearchIndexConnection overrides this to
		 * release it instead.
		 */
		public void close() throws SearchException {
			mConn.close();
		}

		public void activate() throws SearchException {
			mConn.activate();
		}

		public void deactivate() throws SearchException {
			mConn.deactivate();
		}

		public void prepare() throws SearchException {
			mConn.prepare();
		}

		public Searchable searchable() {
			return mConn.searchable();
		}
	}
}
