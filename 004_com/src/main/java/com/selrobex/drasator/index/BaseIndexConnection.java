package com.selrobex.drasator.index;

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

/**
 * <p>Base implementation of the <code>IndexConnection</code> which only requires the implementation
 * of creating a writer for an index.</p>
 */
public abstract class BaseIndexConnection<IndexT extends AbstractIndex, WriterT extends IndexWriter> implements IndexConnection {

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseIndexConnection.class);

    /**
     * The index to which this connection is associated.
     */
    protected final IndexT mIndex;

    /**
     * The writer associated with this connection.  Only one writer per connection will be
     * created.
     */
    protected volatile WriterT mWriter = null;

    /**
     * A flag to indicate whether or not this connection is open.
     */
    protected final AtomicBoolean mIsOpen;

    /**
     * A collection of all of the open index readers associated with this connection.
     */
    protected final Set<IndexReader> mOpenReaders;

    /**
     * Create a new <code>BaseIndexConnection</code> for the specified <code>index</code>.
     *
     * @param theIndex the index this connection will use
     */
    public BaseIndexConnection(IndexT theIndex) {
        // Readers may be registered and removed from several threads, so the set is backed by a
        // concurrent map. Its iterator also tolerates changes during close().
        mIsOpen = new AtomicBoolean(true);
        mOpenReaders = Collections.newSetFromMap(new ConcurrentHashMap<>());

        mIndex = theIndex;
    }

    @Override
    public IndexT getIndex() {
        assertOpen();

        return mIndex;
    }

    @Override
    public Metadata getOptions() {
        return mIndex.getOptions();
    }

	@Override
	public String toString() {
		// This skips assertOpen() so it still works after close, which logs the connection through
		// it.
		return String.format("Connection(%s; %s readers, %s)", mIndex.getName(), mOpenReaders.size(), mWriter == null ? "no writers" : "1 writer");
	}

    @Override
    public IndexWriter getWriter() throws IndexException {
        assertOpen();

        // no race condition here. either its unset or its the instance we want
        WriterT aWriter = mWriter;

        // Double-checked creation. The volatile field is read once without a lock, then checked
        // again under the lock. Two racing callers therefore never both call newWriter().
        if (aWriter == null) {
            synchronized (this) {
                aWriter = mWriter;

                if (aWriter == null) {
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
        // compareAndSet lets only the first caller run the cleanup. Repeated or concurrent close()
        // calls do nothing.
        if (mIsOpen.compareAndSet(true, false)) {
            LOGGER.debug("Closing connection: {} ", this);

            // Pending transaction changes are rolled back before the writer is closed.
            if (isInTransaction()) {
                rollback();
            }

            IndexWriter aIndexWriter = mWriter;
            if (aIndexWriter != null) {
                aIndexWriter.close();
            }

            // Each reader is removed as soon as it is closed, so the set is empty once close()
            // finishes.
            for (Iterator<IndexReader> aReaderIter = mOpenReaders.iterator(); aReaderIter.hasNext();) {
                aReaderIter.next().close();
                aReaderIter.remove();
            }
        }
    }

    /**
     * Assert that this connection is currently open, and throw an <code>IllegalStateException</code>
     * if is is not.
     *
     * @throws IllegalStateException if this connection is not open.
     */
    protected void assertOpen() throws IllegalStateException {
        Preconditions.checkState(mIsOpen.get(), "IndexConnection must be open.");
    }


    @Override
    public PlanCache getPlanCache() {
        return mIndex.getPlanCache();
    }


    /**
     * Creates a new index writer with the give index state
     *
     * @param theState Current index state.
     * @return Instance of new index writer.
     */
    protected abstract WriterT newWriter(IndexState theState) throws IndexException;
}
