/*
 * Hands out readers and at most one writer over an AbstractIndex, creating them through the index
 * with factories that bind each accessor to this connection. Open readers are tracked in a
 * synchronized set and the writer in an AtomicReference, so close can release everything still
 * outstanding. Accessors report back through the package-private close methods, which unregister
 * them and return them to the index via closeAccessor. Only getIndex, getReader and getWriter
 * check that the connection is open.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Implementation of the connection handle to the {@link AbstractIndex}. </p>
 */
final class IndexConnectionImpl implements IndexConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexConnectionImpl.class);

	protected final AbstractIndex mIndex;

	/**
	 * Holds the single writer for this connection, or null. compareAndSet on this field settles
	 * races in getWriter and close.
	 */
	private AtomicReference<IndexWriterImpl> mWriter = new AtomicReference<IndexWriterImpl>(null);

	private AtomicBoolean mIsOpen = new AtomicBoolean(true);

	/**
	 * Guarded by synchronizing on the set itself. The reader that getReader returns during a
	 * writer transaction is never added here.
	 */
	private final Set<IndexReader> mOpenReaders = Sets.newHashSet();

	/**
	 * Factories passed to AbstractIndex.createAccessor, which supplies the data, dictionary and
	 * statistics. Each accessor they create gets this connection as its owner.
	 */
	private final IndexAccessorFactory<IndexReaderImpl> mReaderFactory = new IndexAccessorFactory<IndexReaderImpl>() {

		@Override
		public IndexReaderImpl create(final IndexData theData, final MappingDictionary theDictionary, final SelectivityStatistics theStats) {
			return new IndexReaderImpl(IndexConnectionImpl.this, theData, theDictionary, theStats);
		}
	};

	private final IndexAccessorFactory<IndexWriterImpl> mWriterFactory = new IndexAccessorFactory<IndexWriterImpl>() {

		@Override
		public IndexWriterImpl create(final IndexData theData, final MappingDictionary theDictionary, final SelectivityStatistics theStats) {
			return new IndexWriterImpl(IndexConnectionImpl.this, theData, theDictionary, theStats);
		}
	};

	public IndexConnectionImpl(AbstractIndex theIndex) {
		mIndex = theIndex;
	}

	/**
	 * Unregisters a closed reader and releases it from the index.
	 */
	void close(IndexReader theReader) {
		// The set is updated under its lock before the index releases the reader.
		synchronized (mOpenReaders) {
			mOpenReaders.remove(theReader);
		}

		mIndex.closeAccessor(theReader);
	}

	/**
	 * Releases the writer from the index if it is the current writer of this connection.
	 */
	void close(IndexWriterImpl theWriter) {
		// Only the first close of the current writer reaches closeAccessor. A writer that has
		// already been replaced or released is ignored.
		if (mWriter.compareAndSet(theWriter, null)) {
			mIndex.closeAccessor(theWriter);
		}
	}

	Index getIndex() {
		assertOpen();
		return mIndex;
	}

	@Override
	public String toString() {
		return String.format("Connection(%s; %s readers, %s)", mIndex.getName(), mOpenReaders.size(), mWriter.get() == null ? "no writers" : "1 writer");
	}

	@Override
	public IndexReader getReader() {
		assertOpen();
		// While the writer is in a transaction, the writer's own reader is returned and is not
		// tracked here. Otherwise a fresh reader is created and registered.
		IndexWriterImpl aWriter = mWriter.get();
		if (aWriter != null && aWriter.isInTx()) {
			return aWriter.getReader();

		}
		else {
			IndexReader aReader = mIndex.createAccessor(mReaderFactory);
			synchronized (mOpenReaders) {
				mOpenReaders.add(aReader);
			}
			return aReader;
		}
	}

	@Override
	public IndexWriter getWriter() {
		assertOpen();
		// Two threads can both see null and both create a writer. The one whose compareAndSet
		// fails closes its own writer quietly, and both return the winner.
		if (mWriter.get() == null) {
			LOGGER.debug("Starting writer acquisition");
			IndexWriterImpl aWriter = mIndex.createAccessor(mWriterFactory);
			if (!mWriter.compareAndSet(null, aWriter)) {
				IndexUtils.closeQuietly(aWriter);
			}
		}
		return mWriter.get();
	}
	
	@Override
	public boolean isOpen() {
		return mIsOpen.get();
	}

	@Override
	public void close() throws IndexException {
		// The flag flips once, so repeated or concurrent calls to close do the cleanup only once.
		if (mIsOpen.compareAndSet(true, false)) {
			LOGGER.debug("Closing connection: {} ", this);

			// close the writer
			IndexWriterImpl aWriter = mWriter.get();
			if (aWriter != null) {
				aWriter.close();
			}

			synchronized (mOpenReaders) {
				// The loop walks an array copy because the assert below expects each reader's
				// close to have removed it from this set. The lock is reentrant, so such a
				// callback from the same thread does not block.
				for (IndexReader aReader : mOpenReaders.toArray(new IndexReader[mOpenReaders.size()])) {
					aReader.close();
				}

				assert mOpenReaders.isEmpty();
			}
		}
	}

	/**
	 * Throws IllegalStateException once close has run.
	 */
	protected void assertOpen() throws IllegalStateException {
		Preconditions.checkState(mIsOpen.get(), "IndexConnection must be open.");
	}

	protected void assertNotOpen() throws IllegalStateException {
		Preconditions.checkState(!mIsOpen.get(), "IndexConnection must NOT be open.");
	}

	/**
	 * These delegate straight to the index without assertOpen, so they still answer after the
	 * connection is closed.
	 */
	@Override
	public PlanCache getPlanCache() {
		return mIndex.getPlanCache();
	}

	@Override
	public BGPIndexCache getBGPIndexCache() {
		return mIndex.getBGPIndexCache();
	}

	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mIndex.listeners();
	}
}
