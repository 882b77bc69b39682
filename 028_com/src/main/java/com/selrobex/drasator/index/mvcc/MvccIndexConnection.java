/*
 * Runs a sequence of transactions over one MVCC index: begin opens an oracle transaction, captures
 * the index state and snapshot data, and then readers and a single writer operate on that
 * snapshot. The first writer upgrades the transaction to writable and takes the index's shared
 * mode, which is held until commit, rollback or close. Each closed writer leaves an
 * IndexDataCommit. At commit these are merged into one index commit after the oracle commit. A
 * TxnStateManager orders the phases, and every termination path closes readers, releases the
 * captured statistics and clears the transaction fields.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.BaseIndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * MVCC based implementation of the {@link IndexConnection}.  Provides a view to the database as of a given transaction.  Multiple reader's can
 * be created from an transaction, and multiple sequential transactions can be done over a single connection.  However, to write, only
 * one writer can be acquired at a given time.  Closing that writer will release it.
 * </p>
 */
public abstract class MvccIndexConnection<MvccIndexT extends MvccIndex> extends BaseIndexConnection<MvccIndexT, MvccIndexWriter> implements TransactionalIndexConnection {

	/**
	 * The server's transaction manager
	 */
	private final TransactionOracle mTxnOracle;

	protected final CancellationManager mCancellationManager;

	/**
	 * The state manager for the current transaction with the index
	 */
	private final TxnStateManager state = new TxnStateManager();
	/**
	 * The isolation level of this transaction
	 */
	private final IsolationLevel readLevel;

	/**
	 * The underlying transaction from the TransactionOracle
	 */
	private Txn currentTxn = null;
	/**
	 * The index data that reflects this transaction
	 */
	private MvccIndexData currentIndexData = null;
	/**
	 * Whether a writer holds the index's shared mode for this transaction
	 */
	private volatile boolean mIsWriterAcquired = false;

	/**
	 * Commit data for {@link #commit()}
	 */
	private final List<IndexDataCommit> commitData = new ArrayList<>(0);
	/**
	 * The index state that was current when this transaction was started
	 */
	private IndexState mIdxState = null;
	/**
	 * Captured at begin so that writers and commit use the same listener for the whole
	 * transaction.
	 */
	private IndexListener<Quad> mIndexChangeListener;

	MvccIndexConnection(MvccIndexT theIndex, TransactionOracle theTxnOracle, IsolationLevel readLevel, CancellationManager theCancellationManager) {
		super(theIndex);
		this.readLevel = readLevel;
		mTxnOracle = theTxnOracle;
		mCancellationManager = theCancellationManager;
	}

	private IndexDataCommit getFirstCommitData() {
		return commitData.get(0);
	}

	private IndexDataCommit getLastCommitData() {
		return commitData.get(commitData.size() - 1);
	}

	@Override
	public MvccIndexReader getReader() {
		Preconditions.checkState(isInTransaction(), "Cannot create a reader outside of a transaction!");
		return newReader();
	}

	@Override
	protected final MvccIndexWriter newWriter(IndexState idxState) throws IndexException {
		Preconditions.checkState(isInTransaction(), "Cannot create a writer outside of a transaction!");
		ensureTransactionWritable();
		// Shared mode is taken once per transaction even when several writers are created in turn.
		// checkAndRelease drops it when the transaction ends.
		if (!mIsWriterAcquired) {
			((MvccIndex)getIndex()).acquireSharedMode();
			mIsWriterAcquired = true;
		}

		MvccIndexWriter aWriter = createWriter((SimpleIndexState)idxState, getNGChangeListener());
		aWriter.init(currentIndexData);
		return aWriter;
	}

	@Override
	public boolean isInTransaction() {
		return state.isInTransaction();
	}

	@Override
	public MvccIndexReader newReader() {
		Preconditions.checkState(isInTransaction(), "Cannot create a reader without calling begin() first");

		// Waits for the active writer's pending updates so a new reader sees them.
		if (mWriter != null) {
			mWriter.waitForUpdates();
		}

		// Once a writer has joined the transaction, readers are built for a write transaction
		// rather than a read-only one.
		MvccIndexReader aReader = mIsWriterAcquired
		                          ? MvccIndexReader.forWriteTx(this, currentIndexData, mIdxState.getStatistics(), mIdxState.getMappings())
		                          : MvccIndexReader.forReadTx(this, currentIndexData, mIdxState.getStatistics(), mIdxState.getMappings());
		mOpenReaders.add(aReader);
		return aReader;
	}

	void closeWriter(MvccIndexWriter theWriter) throws IndexException {
		// The writer is detached first, so even a failed commitWrites leaves no current writer.
		// The finally block closes it in every case.
		mWriter = null;

		IndexDataCommit cr;
		try {
			cr = theWriter.commitWrites();
		} catch (IOException theE) {
			throw new IndexException(theE);
		} finally {
			theWriter.close();
		}

		// A writer with nothing to commit adds no entry, so commit can end up with an empty list.
		if (cr != null) {
			commitData.add(cr);
		}
	}

	@Override
	protected IndexListener<Quad> getNGChangeListener() {
		Preconditions.checkState(mIndexChangeListener != null, "Must begin a transaction first");
		return mIndexChangeListener;
	}


	@Override
	public void begin() throws IndexException {
		Preconditions.checkState(!((MvccIndex)getIndex()).isClosed(), "Cannot begin a transaction on a closed index");

		// When the state manager refuses the transition, begin returns without starting anything.
		if (!state.markBeginning()) {
			return;
		}

		// Order matters: the index state is read after the transaction starts and before the
		// snapshot is taken. The listener is captured last.
		try {
			currentTxn = mTxnOracle.beginTransaction(false, readLevel);

			mIdxState = ((MvccIndex)mIndex).getState();

			currentIndexData = snapshotIndexData(currentTxn);

			mIndexChangeListener = super.getNGChangeListener();
		}
		catch (Throwable t) {
			// Undoes only the steps that were reached, in reverse order. Secondary failures are
			// attached as suppressed exceptions so the original cause is the one thrown. An
			// IndexException passes through unchanged; anything else is wrapped.
			try {
				state.abortBegin();
			} catch(Throwable t2) {
				t.addSuppressed(t2);
			}

			if (currentTxn != null) {
				try {
					mTxnOracle.rollback(currentTxn);
				}
				catch (Throwable t2) {
					t.addSuppressed(t2);
				}
			}

			if (mIdxState != null) {
				try {
					mIdxState.getStatistics().release();
				}
				catch (Throwable t2) {
					t.addSuppressed(t2);
				}
			}
			currentTxn = null;
			mIdxState = null;
			currentIndexData = null;

			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		}

		state.markActive();
	}

	@Override
	public void prepare() throws IndexException {
		// Repeated prepares return early. Only the current writer, if any, has work to prepare.
		if (!state.markPreparing()) {
			return;
		}

		try {
			MvccIndexWriter writer = mWriter;
			if (writer != null) {
				writer.prepareWrites();
			}
		}
		catch (Throwable t) {
			try {
				state.abortPrepare();
			} catch(Throwable t2) {
				t.addSuppressed(t2);
			}

			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		}
		state.markPrepared();
	}

	@Override
	public CommitResult commit() throws IndexException {
		// Commit always goes through prepare first, so calling prepare separately beforehand is
		// allowed.
		prepare();
		state.markCommitting();

		boolean success = false;
		try {
			CommitResult cr;
			final boolean isWritable = currentTxn.isWritable();
			if (isWritable) {
				//before we can commit, the writer needs to finish it's merge
				MvccIndexWriter aWriter = mWriter;
				// The active writer is closed before the oracle commit so its writes are final and
				// its commit data is recorded.
				if (aWriter != null) {
					closeWriter(aWriter);
				}
				mTxnOracle.commit(currentTxn);

				mIndexChangeListener.finish();

				// No commit data means no index update. One entry is passed on unchanged. Several
				// are merged: base data from the first, new data and metadata changes from the
				// last, counts summed. For example, (3 added, 1 removed) and (2 added, 4 removed)
				// become CommitResult(5, 5).
				if (commitData.isEmpty()) {
					cr = CommitResult.EMPTY;
				}
				else if (commitData.size() == 1) {
					((MvccIndex) getIndex()).commit(getFirstCommitData());
					cr = getFirstCommitData().getResult();
				}
				else {
					IndexData start = getFirstCommitData().getBaseData();
					IndexData end = getLastCommitData().getNewData();
					Metadata metadataChanges = getLastCommitData().getMetadataChanges();
					long added = 0;
					long removed = 0;
					for (IndexDataCommit idc : commitData) {
						added += idc.getResult().getAdded();
						removed += idc.getResult().getRemoved();
					}
					cr = new CommitResult(added, removed);
					((MvccIndex) getIndex()).commit(new IndexDataCommit(start, end, metadataChanges, cr));
				}

				mWriter = null;
			}
			else {
				//read only transaction, so just commit and return empty
				mTxnOracle.commit(currentTxn);
				cr = CommitResult.EMPTY;
			}
			doTxCleanup();
			success = true;
			return cr;
		}
		catch (Throwable t) {
			try {
				state.abortTerminate();
			} catch(Throwable t2) {
				t.addSuppressed(t2);
			}

			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		}
		finally {
			// The commit data and the shared mode are cleared whether the commit succeeded or
			// failed, so a failed commit cannot keep writers holding the index.
			if (success) {
				state.markTerminated();
			}

			commitData.clear();

			checkAndRelease();
		}
	}

	/**
	 * Pairs with the acquisition in newWriter. The flag keeps the release to at most once per
	 * transaction.
	 */
	private void checkAndRelease() {
		if (mIsWriterAcquired) {
			((MvccIndex)getIndex()).releaseSharedMode();
			mIsWriterAcquired = false;
		}
	}

	@Override
	public void rollback() throws IndexException {
		state.markRollingBack();
		try {
			doRollback();
		}
		catch (Throwable t) {
			try {
				state.abortTerminate();
			} catch(Throwable t2) {
				t.addSuppressed(t2);
			}
			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		} finally {
			commitData.clear();

			checkAndRelease();
		}
		state.markTerminated();
	}

	private void doRollback() throws IOException, IndexException {
		// The oracle rollback comes first, and only a writable transaction can have a writer whose
		// writes need aborting.
		mTxnOracle.rollback(currentTxn);

		if (currentTxn.isWritable()) {
			MvccIndexWriter aWriter = mWriter;
			if (aWriter != null) {
				aWriter.abortWrites();
				aWriter.close();
				mWriter = null;
			}
		}

		doTxCleanup();
	}

	@Override
	public void close() throws IndexException {
		// The compare-and-set makes close run at most once. Later calls return immediately.
		if (!mIsOpen.compareAndSet(true, false)) {
			return;
		}

		state.markClosing();

		try {
			// Inside a transaction, the rollback path closes the writer and readers. Outside one,
			// they are closed directly here.
			if (currentTxn != null) {
				doRollback();
			}
			else {
				IndexWriter aIndexWriter = mWriter;
				if (aIndexWriter != null) {
					aIndexWriter.close();
				}
				for (Iterator<IndexReader> readerIter = mOpenReaders.iterator(); readerIter.hasNext(); readerIter.remove()) {
					readerIter.next().close();
				}
			}
		}
		catch (Throwable t) {
			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		}
		finally {
			commitData.clear();
			checkAndRelease();
			state.markClosed();
		}
	}

	private void doTxCleanup() throws IndexException {
		closeOpenReaders();
		// Releases the statistics of the index state captured at begin. After this, the connection
		// is no longer in a transaction.
		mIdxState.getStatistics().release();
		currentTxn = null;
		mIdxState = null;
		currentIndexData = null;
	}

	private void closeOpenReaders() throws IndexException {
		for (IndexReader reader : mOpenReaders) {
			reader.close();
		}
		mOpenReaders.clear();
	}

	@Override
	public Txn getTransaction() {
		return currentTxn;
	}


	protected abstract MvccIndexData snapshotIndexData(Txn theTxn) throws IndexException;

	protected abstract MvccIndexWriter createWriter(SimpleIndexState theIdxState, IndexListener<Quad> theListener);

	public String getState() {
		return state.currentState().name();
	}

	private void ensureTransactionWritable() throws IndexException {
		try {
			Txn cTxn = currentTxn;
			if (!cTxn.isWritable()) {
				// The upgraded transaction replaces the current one, so later commit and rollback
				// calls act on the writable transaction.
				currentTxn = mTxnOracle.upgradeToWritable(cTxn);
			}
		} catch (IOException ioe) {
			throw new IndexException(ioe);
		}
	}
}
