/*
 * Keeps a transaction over one disk index: it collects pending changes in a data map, builds them
 * into new index data on prepare, and hands that data to the index on commit. A state machine
 * decides which calls are allowed: init moves NOT_IN_TX to IN_TX, prepareWrites moves to PREPARED,
 * and commitWrites or abortWrites return to NOT_IN_TX. IndexData objects are reference counted, so
 * each step that swaps mData acquires the new data and releases the old. During a transaction,
 * reads go through an internal reader over the current data; after prepare they go through a
 * reader over the prepared data.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.AtomicState;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.disk.DiskIndexConnection;
import com.selrobex.drasator.index.impl.UncloseableIndexReader;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <p>A {@link IndexWriter} for a {@link LockIndex}</p>
 */
public final class LockIndexWriter extends BaseIndexWriter {

	/**
	 * The original index data
	 */
	private IndexData mData;

	/**
	 * The current reader
	 */
	protected IndexReader mCurrReader;

	/**
	 * A reader which is not reusable and used for looking up indexes which have been modified
	 */
	protected final InternalIndexReader mReader;

	/**
	 * Thread-safe state representation
	 */
	private final AtomicState<State> mState = AtomicState.newState(State.NOT_IN_TX);

	/**
	 * During preparation, save it for us to commit if prepared
	 */
	private IndexDataCommit mIndexDataCommit;

	/**
	 * Create a new {@link LockIndexWriter} with the {@link DiskIndexConnection} and {@link DataIndexState}.
	 *
	 * @param theConn the connection to write to
	 * @param theState the data index state to write to
	 */
	public LockIndexWriter(DiskIndexConnection theConn, DataIndexState theState) {
		super(theConn, theState);

		mData = theState.getData();
		// The internal reader reads its base ternary indexes from mData, so it follows whatever
		// data the writer holds at the time of the read.
		mReader = new InternalReader(mData.getOrders());
		mCurrReader = mReader;

		// Pending changes are collected here against the starting data and the state's mappings;
		// nothing reaches the index until prepare and commit.
		mDataMap = new SortingWriterDataMap(mData, theState.getMappings());

		Preconditions.checkNotNull(theConn, "Cannot open a writer against a null connection");
	}

	@Override
	public void prepareWrites() throws IndexException {
		// Allowed from IN_TX or PREPARED; a second prepare while already PREPARED returns at once
		// without rebuilding.
		State aOldState = mState.beginTransitionFrom(State.IN_TX, State.PREPARED);

		try {
			if (aOldState == State.PREPARED) {
				return;
			}

			LOGGER.debug("Preparing for commit");

			// Changes are applied to the index's latest saved data rather than the data the writer
			// started with, so the writer takes a reference to the newer data and drops the older
			// one.
			IndexData aSavedData = mIndexConn.getIndex().getData();
			if (aSavedData != mData) {
				aSavedData.acquire();
				mData.release();
			}

			mWatch.reset().start();
			mIndexDataCommit = mDataMap.applyChanges(aSavedData, mMetadataChanges);
			mWatch.stop();

			// The built data is acquired and becomes the writer's data; the internal reader's
			// lookups are cleared because the changes are now in that data, and reads switch to a
			// reader over it that callers cannot close.
			mData = mIndexDataCommit.getNewData().acquire();
			mReader.clearIndexes();
			mCurrReader = new UncloseableIndexReader(new LockIndexReader(((DiskIndexConnection) mIndexConn), mData, mDictionary, mStatistics));

			if (LOGGER.isDebugEnabled()) {
				long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
				LOGGER.debug("Prepared index data in {}", DurationFormat.LONG.format(aTime));
			}

			mState.set(State.PREPARED);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
		finally {
			mState.endTransition();
		}
	}

	@Override
	public CommitResult commitWrites() throws IndexException {
		mState.beginTransitionFrom(State.IN_TX, State.PREPARED);

		try {
			LOGGER.debug("Committing writer");

			// Locking the index object serializes commits on it; preparing inside the lock builds
			// the commit on the data saved at that moment.
			synchronized (mIndexConn.getIndex()) {
				if (mState.get() != State.PREPARED) {
					prepareWrites();
					// When the transition is canceled, nothing is committed and a result with zero
					// counts is returned.
					if (mState.isTransitionCanceled()) {
						return new CommitResult(0, 0);
					}
				}

				// The prepared reader's base reader is closed before the commit; the wrapper
				// around it cannot be closed itself.
				if (!(mCurrReader instanceof InternalIndexReader)) {
					mCurrReader.getBaseReader().close();
				}

				Index aIndex = mIndexConn.getIndex();
				mWatch.reset().start();
				// The index returns the data the writer holds from now on, and the writer's
				// reference to the base data the commit was built on is released.
				mData = aIndex.commit(mIndexDataCommit);
				mWatch.stop();
				mIndexDataCommit.getBaseData().release();
			}

			if (LOGGER.isDebugEnabled()) {
				long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
				LOGGER.debug("Committed index data in {}", DurationFormat.LONG.format(aTime));
			}

			mState.set(State.NOT_IN_TX);
			return mIndexDataCommit.getResult();
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
		finally {
			// Runs on success and on failure, so later reads always go back through the internal
			// reader.
			mCurrReader = mReader;
			mState.endTransition();
		}
	}

	@Override
	public void abortWrites() throws IndexException {
		// From NOT_IN_TX there is nothing to undo and only the reader is reset.
		State aState = mState.beginTransitionFrom(State.IN_TX, State.NOT_IN_TX, State.PREPARED);

		try {
			if (aState != State.NOT_IN_TX) {
				LOGGER.debug("Rolling back writer");

				// A prepared abort closes the prepared reader, releases the prepared data and
				// falls back to the base data the commit was built on.
				if (aState == State.PREPARED) {
					if (!(mCurrReader instanceof InternalIndexReader)) {
						mCurrReader.getBaseReader().close();
					}
					mData.release();
					mData = null;
					if (mIndexDataCommit != null) {
						mData = mIndexDataCommit.getBaseData();
					}
					if (mData == null) {
						LOGGER.warn("Writer does not have a reference to index data any more and will be unavailable after rollback");
					}
				}

				// Pending changes are dropped whether or not the writer had been prepared.
				mDataMap.reset();

				mState.set(State.NOT_IN_TX);
			}
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
		finally {
			mCurrReader = mReader;
			mState.endTransition();
		}
	}

	@Override
	public void init() throws IndexException {
		// A transaction can only begin from NOT_IN_TX and starts with no metadata changes.
		mState.beginTransitionFrom(State.NOT_IN_TX);
		try {
			mMetadataChanges.clear();
			mState.set(State.IN_TX);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
		finally {
			mState.endTransition();
		}
	}

	@Override
	public void close() throws IndexException {
		// nothing to close
	}

	@Override
	public boolean isInTransaction() {
		return mState.get() == State.IN_TX;
	}

	@Override
	public boolean isOpen() {
		return mIndexConn.isOpen() && mState.get() != State.CLOSED;
	}

	@Override
	public IndexReader getReader() {
		mState.checkStateNot(State.CLOSED);
		return mCurrReader;
	}

	@Override
	public void clear() throws IndexException {
		// Only allowed inside a transaction; once the data map is cleared, the internal reader
		// returns empty ternary indexes, which hides the stored data until commit.
		mState.beginTransitionFrom(State.IN_TX);
		try {
			LOGGER.debug("Clearing writer");

			mDataMap.clear();
			mReader.clearIndexes();
			mVersion++;
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
		finally {
			mState.endTransition();
		}
	}

	@Override
	protected IndexReader newReader() {
		return new LockIndexReader(((DiskIndexConnection) mIndexConn), mData, mDictionary, mStatistics);
	}

	private class InternalReader extends InternalIndexReader {

		protected InternalReader(Set<IndexOrder> theOrders) {
			super(theOrders);
		}

		@Override
		protected TernaryIndex getBaseTernaryIndex(IndexOrder theOrder) {
			// For each order, the index read is empty after a clear and otherwise comes from the
			// writer's current data; the context index is always read from that data.
			return mDataMap.isCleared() ? IndexUtils.<TernaryIndex>emptyTernaryIndex(theOrder) : mData.getTernaryIndex(theOrder);
		}

		@Override
		protected ContextIndex nonEmptyContextIndex() {
			return mData.getContextIndex();
		}
	}
}
