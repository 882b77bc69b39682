/*
 * Base for Lucene-backed search indexes over one Directory. The constructor first makes sure the
 * directory holds a committed index, creating an empty one when it has no files. It then builds a
 * pool whose objects are DocumentSearchIndexConnection instances sharing that directory and
 * SearchLimit. openConnection hands out a pooled connection in a wrapper whose close returns it to
 * the pool still open; underlying connections are closed only when the pool destroys them.
 * Obtaining and releasing both lock on the pool object.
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

abstract class AbstractSearchIndex implements SearchIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSearchIndex.class);

    private final Directory mDir;

    protected final SearchLimit mLimit;

    private final Pool<SearchIndexConnection, Exception> mConnectionPool;

    protected AbstractSearchIndex(Directory theDir, final SearchLimit theLimit) {
        mDir = theDir;
        mLimit = theLimit;

        try {
            // An empty file listing means no index has been written yet; opening in CREATE mode
            // and committing leaves a valid empty index, so connections opened on this directory
            // find one.
            if (mDir.listAll().length == 0) {
                // No files in the directory, so create and commit an empty index
                IndexWriterConfig aConfig = DocumentSearchIndexConnection.getIndexWriterConfig();
                aConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                IndexWriter writer = new IndexWriter(mDir, aConfig);
                try {
                    // The writer is closed in the finally block even if the commit throws.
                    writer.commit();
                }
                finally {
                    writer.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure here, including listing the directory, is only logged, and construction
            // goes on to create the pool.
            LOGGER.warn("Index init failed.", e);
        }

        // Every pooled object comes from the factory below, so each connection uses this index's
        // directory and limit.
        PoolConfig<SearchIndexConnection, Exception> aPoolConfig = new ApachePoolConfig<SearchIndexConnection, Exception>(new SearchIndexConnectionPoolableObjectFactory())
                .maxPool(1000)
                .maxIdle(100)
                .expiration(30L, TimeUnit.SECONDS)
                .growAtCapacity();

        mConnectionPool = aPoolConfig.create();
    }

    @Override
    public void close() {
        // Exceptions from shutting down the pool are logged rather than thrown to the caller.
        try {
            mConnectionPool.shutdown();
        }
        catch (Exception e) {
            LOGGER.warn("Could not cleanly shut down connection pool in Waldo index", e);
        }
    }

    protected Directory getDirectory() {
        return mDir;
    }

    @Override
    public SearchIndexConnection openConnection() throws SearchException{
        // This is the same lock that release takes in PooledSearchIndexConnection.close, so obtain
        // and release calls on the pool do not overlap.
        synchronized (mConnectionPool) {
            try {
                // The wrapper changes only close, so callers who close their connection hand it
                // back to the pool instead of closing it.
                return new PooledSearchIndexConnection(mConnectionPool.obtain());
            }
            catch (Exception e) {
                throw new SearchException(e);
            }
        }
    }

    private class SearchIndexConnectionPoolableObjectFactory extends DefaultPoolableObjectFactory {
        private SearchIndexConnectionPoolableObjectFactory() {
            super(null);
        }

        @Override
        public Object makeObject() throws Exception {
            // Each new pooled object opens its own DocumentSearchIndexConnection on the shared
            // directory.
            return new DocumentSearchIndexConnection(mDir, mLimit);
        }

        @Override
        public void destroyObject(final Object o) throws Exception {
            // Only SearchIndexConnection instances are closed; any other object is dropped without
            // action.
            if (o instanceof SearchIndexConnection) {
                ((SearchIndexConnection) o).close();
            }
        }
    }

    private class PooledSearchIndexConnection extends DelegatingSearchIndexConnection {
        private PooledSearchIndexConnection(final SearchIndexConnection theConn) {
            super(theConn);
        }

        @Override
        public void close() throws SearchException {
            // A connection that reports itself closed is not released. An open one goes back to
            // the pool without being closed, and a release failure surfaces as SearchException.
            if (isOpen()) {
                synchronized (mConnectionPool) {
                    try {
                        mConnectionPool.release(getConnection());
                    }
                    catch (Exception e) {
                        throw new SearchException(e);
                    }
                }
            }
        }
    }

    /**
     * Forwards every SearchIndexConnection call unchanged to the wrapped connection, so a subclass
     * overrides only what it must, as the pooled connection does with close.
     */
    private static class DelegatingSearchIndexConnection implements SearchIndexConnection {
        private final SearchIndexConnection mConn;

        private DelegatingSearchIndexConnection(final SearchIndexConnection theConn) {
            Preconditions.checkNotNull(theConn, "Cannot delegate to a null search index connection");
            mConn = theConn;
        }

        /**
         * Lets the pooled subclass release the wrapped connection itself to the pool rather than
         * the wrapper.
         */
        SearchIndexConnection getConnection() {
            return mConn;
        }

        @Override
        public boolean deleteDocument(final int theDoc) throws IOException {
            return mConn.deleteDocument(theDoc);
        }

        @Override
        public void deleteDocument(final Term theTerm) throws IOException {
            mConn.deleteDocument(theTerm);
        }

        @Override
        public boolean isOpen() {
            return mConn.isOpen();
        }

        @Override
        public void deleteAll() throws IOException {
            mConn.deleteAll();
        }

        @Override
        public TopDocs search(final Query theQuery, final int theNumResults) throws IOException {
            return mConn.search(theQuery, theNumResults);
        }

        @Override
        public TopDocs search(final Query theQuery, final int theNumResults, final Sort theSort) throws IOException {
            return mConn.search(theQuery, theNumResults, theSort);
        }

        @Override
        public Document doc(final int theDocNumber) throws IOException {
            return mConn.doc(theDocNumber);
        }

        @Override
        public int numDocs() throws IOException {
            return mConn.numDocs();
        }

        @Override
        public void addDocument(final Document theDocument) throws IOException {
            mConn.addDocument(theDocument);
        }

        @Override
        public void deleteDocuments(final Query theTerm) throws IOException {
            mConn.deleteDocuments(theTerm);
        }

        @Override
        public void begin() throws SearchException {
            mConn.begin();
        }

        @Override
        public void commit() throws SearchException {
            mConn.commit();
        }

        @Override
        public void rollback() throws SearchException {
            mConn.rollback();
        }

        @Override
        public void close() throws SearchException {
            mConn.close();
        }

        @Override
        public void activate() throws SearchException {
            mConn.activate();
        }

        @Override
        public void deactivate() throws SearchException {
            mConn.deactivate();
        }

        @Override
        public void prepare() throws SearchException {
            mConn.prepare();
        }

        @Override
        public Searchable searchable() {
            return mConn.searchable();
        }
    }

}
