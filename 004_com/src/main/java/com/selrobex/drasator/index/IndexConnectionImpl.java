package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A thin connection that can act as a factory method for {@link IndexReaderImpl}s and {@link IndexWriterImpl}s.</p>
 *
 * <p>Implements an equivalent of database connection pooling, but instead of actually pooling these objects we just return new
 * instances of each.</p>
 *
 */
final class IndexConnectionImpl implements IndexConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexConnectionImpl.class);
	/**
	 * The store that this connection connects to.
	 */
	protected final AbstractIndex mIndex;
	/**
	 * An {@link IndexWriterImpl} instance that can be used for this connection, if it's already been provided by the store
	 */
	private AtomicReference<IndexWriterImpl> mWriter = new AtomicReference<>(null);
	/**
	 * Whether or not this connection is open.
	 */
	private AtomicBoolean mIsOpen = new AtomicBoolean(true);
	/**
	 * The list of {@link IndexReaderImpl}s that were opened for this connection.  When close is called on this connection, it will
	 * call close on all of the open readers.  This will be updated when readers are opened or closed.
	 */
	private final Set<IndexReader> mOpenReaders = Sets.newHashSet();

	/**
	 * Create a new connection that is connected to the specified {@link AbstractIndex} instance.
	 *
	 * @param theIndex the index that this connection is linked to.
	 */
	public IndexConnectionImpl(final AbstractIndex theIndex) {
		mIndex = theIndex;
	}

	/**
	 * Remove the reader from the list of open readers.  This will be called when a reader is closed.
	 */
	void close(final IndexReader theReader) {
		// The reader set is a plain HashSet. Every access that changes it locks on the set itself.
		synchronized (mOpenReaders) {
			mOpenReaders.remove(theReader);
		}
	}

	/**
	 * Clear the current writer if it is the given one.  This will be called when a writer is closed.
	 */
	void close(final IndexWriterImpl theWriter) {
		// The compare-and-set means a stale writer closing late cannot clear a newer writer.
		mWriter.compareAndSet(theWriter, null);
	}

	/**
	 * Get the {@link Index} that this connection is connected to
	 *
	 * @return the {@link Index}
	 */
	Index getIndex() {
		assertOpen();

		return mIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata getOptions() {
		return mIndex.getOptions();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return String.format("Connection(%s; %s readers, %s)", mIndex.getName(), mOpenReaders.size(), mWriter.get() == null ? "no writers" : "1 writer");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexReader getReader() {
		assertOpen();

		// A reader obtained from the writer is not added to mOpenReaders, so close() does not
		// close it through the reader loop.
		if (mWriter.get() == null || !mWriter.get().isInTx()) {
			return newReader();
		}
		else {
			// There's an open transaction, so we'll reuse the open writer for reads as well
			return mWriter.get().getReader();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexWriter getWriter() {
		assertOpen();

		// Two threads may both see no writer and each build one. The compare-and-set below keeps
		// exactly one.
		if (mWriter.get() == null) {

			LOGGER.debug("Starting writer acquisition");

			// we must first extract the mIndex data
			IndexState aIndexState = mIndex.getState();

			// now lets get a writer to process these changes
			IndexWriterImpl aWriter = new IndexWriterImpl(this, aIndexState);

			if (!mWriter.compareAndSet(null, aWriter)) {
				// someone snuck in and set the writer first, so lets clean our previous stuff up
				IndexUtils.closeQuietly(aWriter);
			}
		}

		// Always the writer that won the race, never a discarded one.
		return mWriter.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		return mIsOpen.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IndexException {
		// The compare-and-set makes close run once; repeated or concurrent calls do nothing.
		if (mIsOpen.compareAndSet(true, false)) {
			LOGGER.debug("Closing connection: {} ", this);

			// if a writer for this connection was opened, then close it
			if (mWriter.get() != null) {
				mWriter.get().close();
			}

			// close all readers that were opened
			// make sure to do this in a synchronized block just in case we are in the process
			// of trying to open new readers
			synchronized (mOpenReaders) {
				// Iterates over a copy because each reader's close() calls back into
				// close(IndexReader), which removes it from the set. The lock is reentrant, so
				// that callback does not block.
				for (IndexReader aReader : mOpenReaders.toArray(new IndexReader[mOpenReaders.size()])) {
					aReader.close();
				}
				// This holds only if every tracked reader removes itself on close, which
				// IndexReaderImpl does.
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanCache getPlanCache() {
		return mIndex.getPlanCache();
	}

	/**
	 * Create and return an open reader.
	 */
	protected IndexReader newReader() {
		// we must first extract the mIndex data
		final IndexState aIndexState = mIndex.getState();

		// create a new reader
		final IndexReaderImpl aReader = new IndexReaderImpl(this, aIndexState);

		// add it to the reader list
		synchronized (mOpenReaders) {
			// Tracked so that closing the connection closes this reader too. The open check is
			// done by the caller.
			mOpenReaders.add(aReader);
		}

		return aReader;
	}
}
