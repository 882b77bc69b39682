/*
 * Shared base for index connections. It holds the index, lazily builds one writer per connection,
 * tracks open readers, and shuts all of them down on close. Accessors guarded by assertOpen fail
 * after close, while getOptions, getPlanCache and toString do not check. Subclasses supply the
 * writer through newWriter.
 */
package com.selrobex.drasator.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIndexConnection<IndexT extends AbstractIndex, WriterT extends IndexWriter> implements IndexConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseIndexConnection.class);

    /**
     * The actual index for which this connection was created
     */
    protected final IndexT mIndex;

    /**
     * Writer with exclusive access to index
     */
    protected volatile WriterT mWriter = null;

    /**
     * Flag that indicates whether the connection is open/closed.
     */
    protected final AtomicBoolean mIsOpen = new AtomicBoolean(true);

    /**
     * Set of open readers
     */
    protected final Set<IndexReader> mOpenReaders = Collections.newSetFromMap(new ConcurrentHashMap<IndexReader, Boolean>());

    public BaseIndexConnection(final IndexT theIndex) {
        mIndex = theIndex;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IndexT getIndex() {
        // Throws IllegalStateException once the connection is closed.
        assertOpen();
        return mIndex;
    }

    @Override
    public Txn getTransaction() {
        // Transactions are not exposed by this base class; this method always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Metadata getOptions() {
        return mIndex.getOptions();
    }

    @Override
    public String toString() {
        return String.format("Connection%s(%s; %s readers, %s)",
                             System.identityHashCode(this),
                             mIndex.getName(),
                             mOpenReaders.size(),
                             mWriter == null ? "no writers" : "1 writer");
    }

    @Override
    public IndexWriter getWriter() throws IndexException {
        assertOpen();
        // Double-checked locking: the volatile read avoids locking once a writer exists, and the
        // second read inside the lock stops two threads from each building a writer.
        WriterT aWriter = mWriter;
        if (aWriter == null) {
            synchronized (this) {
                aWriter = mWriter;
                if (aWriter == null) {

                    // get the index state before the writer is constructed
                    IndexState aIndexState = mIndex.getState();

                    aWriter = newWriter(aIndexState);
                    mWriter = aWriter;
                }
            }
        }
        return aWriter;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen.get();
    }

    @Override
    public void close() throws IndexException {
        // compareAndSet lets only the first close run its body, even with concurrent or repeated
        // calls; later calls do nothing.
        if (mIsOpen.compareAndSet(true, false)) {
            LOGGER.debug("Closing connection: {} ", this);

            try {
                // An open transaction is rolled back before the writer is closed.
                if (isInTransaction()) {
                    rollback();
                }

                IndexWriter aIndexWriter = mWriter;
                if (aIndexWriter != null) {
                    aIndexWriter.close();
                }
            }
            finally {
                // close and drop every open reader
                Iterator<IndexReader> readerIter = mOpenReaders.iterator();
                // Runs in finally, so readers are closed even if the rollback or the writer close
                // throws. Removing through the iterator works because the set is backed by a
                // ConcurrentHashMap.
                while (readerIter.hasNext()) {
                    readerIter.next().close();
                    readerIter.remove();
                }
            }
        }
    }

    protected void assertOpen() throws IllegalStateException {
        Preconditions.checkState(mIsOpen.get(), "IndexConnection must be open.");
    }

    @Override
    public PlanCache getPlanCache() {
        return mIndex.getPlanCache();
    }

    /**
     * Quad listener taken from the index's change-listener collection, for use by subclasses.
     */
    protected IndexListener<Quad> getNGChangeListener() {
        return mIndex.getNGChangeListeners().getQuadListener();
    }

    /**
     * Called under the lock in getWriter only while no writer is stored, with the state read just
     * before. If it throws, no writer is stored and a later getWriter tries again.
     */
    protected abstract WriterT newWriter(IndexState theState) throws IndexException;
}
