/*
 * Keeps one pooled, stateful connection to a Lucene directory, lazily opening an IndexWriter and a
 * DirectoryReader and running every operation under the write side of one read-write lock. Callers
 * must activate the connection, call begin, make changes, optionally prepare, then commit or
 * rollback; every mutating call checks that the connection is open and in a transaction. Commit
 * and rollback end the transaction and close both writer and reader, so the next call reopens
 * them. Reads need no transaction: getReader replaces a stale reader, opening it on the writer
 * when one exists so uncommitted changes are visible. SearchLimit caps both query result counts
 * and the number of documents the index may hold.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.pool.Poolable;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.Searchable;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocumentSearchIndexConnection implements SearchIndexConnection, Poolable<SearchException> {

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentSearchIndexConnection.class);

    private static final String LUCENE_WRITE_BUFFER_MB = "luceneWriterBufferInMB";

    /**
     * Read once when the class loads, from the system property named above, defaulting to 256 MB
     * of writer RAM buffer.
     */
    private static final int WRITE_BUFFER_SIZE_IN_MB = SystemUtil.getPropertyAsInt(LUCENE_WRITE_BUFFER_MB, 256);

    /**
     * Set by activate and cleared by deactivate; writes and transaction calls require it.
     */
    private boolean mIsOpen = false;

    /**
     * True from begin until commit or rollback; begin refuses to start a second transaction while
     * it is set.
     */
    private boolean mIsInTx = false;

    /**
     * Created on demand and closed by cleanup; getWriter closes any open reader first, and
     * getReader opens its reader on this writer when it exists.
     */
    private IndexWriter mWriter = null;

    private DirectoryReader mReader = null;

    /**
     * Only the write lock is ever taken, so searches, reads and writes all exclude each other.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    private final Directory mDir;

    private final SearchLimit mLimit;

    DocumentSearchIndexConnection(final Directory theDir, final SearchLimit theLimit) {
        mDir = theDir;
        mLimit = theLimit;
    }

    @Override
    public void addDocument(final Document theDocument) throws IOException {
        // These checks run before the lock is taken and throw IllegalStateException when the
        // connection is closed or no transaction is active.
        assertOpen();
        assertInTx();
        try {
            mLock.writeLock().lock();
            final IndexWriter aWriter = getWriter();
            aWriter.addDocument(theDocument);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteAll() throws IOException {
        assertOpen();
        assertInTx();
        try {
            mLock.writeLock().lock();
            getWriter().deleteAll();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public boolean deleteDocument(int theDoc) throws IOException {
        assertOpen();
        assertInTx();
        try {
            mLock.writeLock().lock();
            // getWriter is evaluated first, so getReader opens its reader on that writer and
            // theDoc must be a document number from that reader; false means Lucene could not
            // apply the delete through that reader.
            return getWriter().tryDeleteDocument(getReader(), theDoc);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteDocument(Term theTerm) throws IOException {
        assertOpen();
        assertInTx();
        try {
            mLock.writeLock().lock();
            getWriter().deleteDocuments(theTerm);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteDocuments(Query theTerm) throws IOException {
        assertOpen();
        assertInTx();
        try {
            mLock.writeLock().lock();
            getWriter().deleteDocuments(theTerm);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void begin() throws SearchException {
        assertOpen();
        // Only the flag changes here; the writer is opened by the first write or by commit.
        assertNotInTx();

        mIsInTx = true;
    }

    @Override
    public void commit() throws SearchException {
        LOGGER.debug("Committing changes to search index");

        assertOpen();
        assertInTx();

        IndexWriter aWriter = null;
        try {
            mLock.writeLock().lock();
            aWriter = getWriter();

            // The writer's count includes documents not yet committed; with an index limit of
            // 1000, 999 documents pass and 1000 throw IllegalStateException before anything is
            // committed.
            assertSearchIndexLimit(aWriter.numDocs());

            aWriter.commit();
        }
        catch (IOException e) {
            throw new SearchException(e);
        }
        finally {
            try {
                // Closing writer and reader after each commit makes later reads reopen on the
                // committed index; the flag is cleared and the lock released even when the commit
                // or limit check throws.
                cleanup();
            }
            catch (IOException e) {
                // On commit, if our cleanup fails there isn't much we can do.
            }
            mIsInTx = false;
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void prepare() throws SearchException {
        LOGGER.debug("Preparing commit to search index");

        assertOpen();
        assertInTx();

        try {
            mLock.writeLock().lock();
            // First phase of Lucene's two-phase commit; the transaction stays open, so commit or
            // rollback must still follow.
            getWriter().prepareCommit();
        }
        catch (IOException e) {
            throw new SearchException(e);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void rollback() throws SearchException {
        assertOpen();
        assertInTx();

        IndexWriter aWriter = null;
        try {
            mLock.writeLock().lock();

            aWriter = getWriter();
            // Discards changes since the last commit; the transaction ends and the lock is
            // released whether or not the rollback succeeds.
            aWriter.rollback();
        }
        catch (IOException e) {
            throw new SearchException(e);
        }
        finally {
            mIsInTx = false;

            try {
                cleanup();
            } catch (IOException e) {
                // On rollback, if our cleanup fails there isn't much we can do.
            }
            mLock.writeLock().unlock();
        }
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public TopDocs search(final Query theQuery, final int theNumResults) throws IOException {
        return search(theQuery, theNumResults, null);
    }

    @Override
    public TopDocs search(final Query theQuery, final int theNumResults, final Sort theSort) throws IOException {
        // The write lock is needed even for searching because getReader may close and replace the
        // shared reader.
        mLock.writeLock().lock();
        try {
            IndexSearcher aSearcher = new IndexSearcher(getReader());
            // The requested count is capped by the query limit: asking for 500 hits with a query
            // limit of 100 yields at most 100.
            final int aNumResults = Math.min(theNumResults, mLimit.getQueryLimit());

            // With a sort, the two true flags still ask Lucene to fill in each hit's score and the
            // maximum score.
            return theSort != null
                   ? aSearcher.search(theQuery, (Filter) null, aNumResults, theSort, true, true)
                   : aSearcher.search(theQuery, aNumResults);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public Document doc(final int theDocNumber) throws IOException {
        try {
            mLock.writeLock().lock();
            // No open connection or transaction is required; the reader is opened on demand.
            return getReader().document(theDocNumber);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public int numDocs() throws IOException {
        try {
            mLock.writeLock().lock();
            // When the reader was opened on the writer, this count reflects uncommitted additions
            // and deletions.
            return getReader().numDocs();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void close() throws SearchException {
        // Closing is the same as deactivating, so a closed connection can be activated again.
        deactivate();
    }

    @Override
    public void activate() throws SearchException {
        try {
            // Discards any writer or reader left from earlier use, so the connection starts with
            // neither.
            cleanup();
        }
        catch (IOException e) {
            throw new SearchException(e);
        }
        mIsOpen = true;
    }

    @Override
    public void deactivate() throws SearchException {
        // A second deactivation does nothing; an open transaction is rolled back first, so its
        // uncommitted changes are discarded.
        if (! mIsOpen) {
            return;
        }

        if (mIsInTx) {
            rollback();
        }

        try {
            cleanup();
        }
        catch (IOException e) {
            throw new SearchException(e);
        }
        mIsOpen = false;
    }

    private void assertOpen() throws IllegalStateException {
        Preconditions.checkState(mIsOpen, "Connection to search index *must* be open.");
    }

    private void assertNotInTx() throws IllegalStateException {
        Preconditions.checkState(!mIsInTx, "You cannot be in a transaction in order to complete this operation.");
    }

    private void assertInTx() throws IllegalStateException {
        Preconditions.checkState(mIsInTx, "You *must* be in a transaction to complete this operation.");
    }

    /**
     * The limit is exclusive: holding exactly the limit fails just as exceeding it does.
     */
    private void assertSearchIndexLimit(final int theNumDocs) {
        if (theNumDocs >= mLimit.getIndexLimit()) {
            throw new IllegalStateException(new DrasatorLicenseException("Search index exceeds the limit allowed by the license: " + mLimit.getIndexLimit()));
        }
    }

    /**
     * Synchronized because activate and deactivate call it without holding the read-write lock;
     * the reader is closed before the writer.
     */
    private synchronized void cleanup() throws IOException {
        cleanupReader();
        cleanupWriter();
    }

    private void cleanupReader() throws IOException {
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
    }

    private void cleanupWriter() throws IOException {
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
    }

    private IndexWriter getWriter() throws IOException {

        // If a reader is open, close it and use the writer instead
        if (mWriter == null) {
            if (mReader != null){
                cleanupReader();
            }

            // The writer is kept until cleanup, so all writes in one transaction go through the
            // same writer.
            mWriter = getIndexWriter(mDir);
        }

        return mWriter;
    }

    private IndexReader getReader() throws IOException {

        // A reader stops being current once the index changes after it was opened, for example
        // through a write; it is then closed and reopened.
        if (mReader != null && !mReader.isCurrent()) {
            cleanupReader();
        }

        if (mReader == null) {

            if (mWriter == null) {
                mReader = DirectoryReader.open(mDir);
            }
            else {
                // Opening on the writer with applyAllDeletes true lets reads and tryDeleteDocument
                // see uncommitted additions and deletions.
                mReader = DirectoryReader.open(mWriter, true);
            }

            // Each newly opened reader is checked against the index limit, so reads also throw
            // IllegalStateException once the index holds the limit or more documents.
            assertSearchIndexLimit(mReader.numDocs());
        }

        return mReader;
    }

    private static IndexWriter getIndexWriter(Directory theDir) throws IOException {
        IndexWriterConfig aConfig = getIndexWriterConfig();
        // Wait up to a day to obtain the write lock
        aConfig.setWriteLockTimeout(TimeUnit.DAYS.toMillis(1L));
        return new IndexWriter(theDir, aConfig);
    }

    /**
     * Uses Waldo.LUCENE_VERSION and StandardAnalyzer, as DocumentSearchable's query parser does,
     * so text is analyzed the same way when indexed and when queried.
     */
    static IndexWriterConfig getIndexWriterConfig() {
        final IndexWriterConfig aConfig = new IndexWriterConfig(Waldo.LUCENE_VERSION, new StandardAnalyzer(Waldo.LUCENE_VERSION));
        aConfig.setRAMBufferSizeMB(WRITE_BUFFER_SIZE_IN_MB);
        return aConfig;
    }

    @Override
    public Searchable searchable() {
        // Each call returns a new searchable over this connection with the default limit of 50 and
        // no threshold.
        return new DocumentSearchable(this);
    }
}
