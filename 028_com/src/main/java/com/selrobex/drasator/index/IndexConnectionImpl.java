/*
 * Hands out readers and one shared writer at a time over an index, and tears them down when the
 * connection closes. Readers are built from the index's current state and kept in a synchronized
 * set until they close and call back to drop themselves. The writer sits in an atomic slot that
 * getWriter fills by compare-and-set and that a closing writer clears. While that writer is in a
 * transaction, getReader returns the writer's own reader instead.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IndexConnectionImpl implements IndexConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexConnectionImpl.class);

	protected final AbstractIndex mIndex;
	/**
	 * Null when no writer is installed; getWriter sets it only from null, and
	 * close(IndexWriterImpl) clears it only while it still holds that writer.
	 */
	private AtomicReference<IndexWriterImpl> mWriter = new AtomicReference<>(null);
	private AtomicBoolean mIsOpen = new AtomicBoolean(true);
	/**
	 * Readers handed out from index state; every change to the set synchronizes on the set itself.
	 */
	private final Set<IndexReader> mOpenReaders = Sets.newHashSet();

	public IndexConnectionImpl(AbstractIndex theIndex) {
		mIndex = theIndex;
	}

	/**
	 * Callback from a closing reader; removing a reader that is not tracked does nothing.
	 */
	void close(IndexReader theReader) {
		synchronized (mOpenReaders) {
			mOpenReaders.remove(theReader);
		}
	}

	/**
	 * Clears the slot only when it still holds theWriter, so closing a writer that lost the race
	 * in getWriter leaves the installed one in place.
	 */
	void close(IndexWriterImpl theWriter) {
		mWriter.compareAndSet(theWriter, null);
	}

	Index getIndex() {
		assertOpen();
		return mIndex;
	}

	@Override
	public Metadata getOptions() {
		return mIndex.getOptions();
	}

	@Override
	public String toString() {
		return String.format("Connection(%s; %s readers, %s)",
		                     mIndex.getName(),
		                     mOpenReaders.size(),
		                     mWriter.get() == null
		                             ? "no writers"
		                             : "1 writer");
	}

	@Override
	public IndexReader getReader() {
		assertOpen();
		IndexWriterImpl aWriter = mWriter.get();
		// Inside a writer's transaction the writer's own reader is returned, and that reader is
		// not added to mOpenReaders.
		if (aWriter != null && aWriter.isInTx()) {
			return aWriter.getReader();
		}
		else {
			IndexState aIndexState = mIndex.getState();
			IndexReader aReader = new IndexReaderImpl(this, aIndexState);
			synchronized (mOpenReaders) {
				mOpenReaders.add(aReader);
			}
			return aReader;
		}
	}

	@Override
	public IndexWriter getWriter() {

		assertOpen();
		IndexWriterImpl aCurrent = mWriter.get();
		// Loops because the winning writer may already have closed and cleared the slot by the
		// time it is reread, leaving null again.
		while (aCurrent == null) {
			LOGGER.debug("Starting writer acquisition");

			IndexState aIndexState = mIndex.getState();
			IndexWriterImpl aWriter = new IndexWriterImpl(this, aIndexState);

			// another thread installed a writer first; discard ours
			if (!mWriter.compareAndSet(null, aWriter)) {
				IndexUtils.closeQuietly(aWriter);
			}
			else {
				return aWriter;
			}
			aCurrent = mWriter.get();
		}
		return aCurrent;
	}

	@Override
	public boolean isOpen() {
		return mIsOpen.get();
	}

	@Override
	public void close() throws IndexException {
		// Only the first call flips the flag and closes the writer and readers; later calls do
		// nothing.
		if (mIsOpen.compareAndSet(true, false)) {
			LOGGER.debug("Closing connection: {} ", this);
			IndexWriterImpl aWriter = mWriter.get();
			if (aWriter != null) {
				aWriter.close();
			}
			synchronized (mOpenReaders){
				// Iterates over a copy because each reader's close calls back into
				// close(IndexReader) and removes itself from the set; the lock is reentrant, so
				// that callback on the same thread does not block.
				for (IndexReader aReader : mOpenReaders.toArray(new IndexReader[mOpenReaders.size()])) {
					aReader.close();
				}
				assert mOpenReaders.isEmpty();
			}
		}
	}

	protected void assertOpen() throws IllegalStateException {
		Preconditions.checkState(mIsOpen.get(), "IndexConnection must be open.");
	}

	protected void assertNotOpen() throws IllegalStateException {
		Preconditions.checkState(!mIsOpen.get(), "IndexConnection must NOT be open.");
	}

	@Override
	public PlanCache getPlanCache() {
		return mIndex.getPlanCache();
	}

	@Override
	public BGPIndexCache getBGPIndexCache() {
		return mIndex.getBGPIndexCache();
	}
}
