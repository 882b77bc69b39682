package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>An implementation of {@link SnapshotIndexConnection}.</p>
 * 
 *
 */
public class NativeSnapshotIndexConnection extends SnapshotIndexConnection {

	/**
	 * A flag indicating if this connection has been closed
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * The actual index instance
	 */
	private final NativeIndex mIndex;

	/**
	 * The index state at the time the snapshot was opened
	 */
	private final IndexState snapshotState;

	/**
	 * The index data at the time the snapshot was opened
	 */
	private final MvccIndexData snapshotIdxData;

	/**
	 * The readers that have been opened against this snapshot
	 */
	private final Set<IndexReader> openReaders = Collections.newSetFromMap(new ConcurrentHashMap<IndexReader, Boolean>());

	/**
	 * State and index data are captured once here. Every reader from this connection sees that
	 * snapshot, not later commits.
	 */
	NativeSnapshotIndexConnection(final NativeIndex theIndex, final Txn theSnapshotTxn) throws IndexException {
		super(theSnapshotTxn);

		mIndex = theIndex;
		snapshotState = theIndex.getState();
		snapshotIdxData = mIndex.newIndexData(theSnapshotTxn);
	}

	@Override
	public boolean isOpen() {
		return !closed.get();
	}

	@Override
	public IndexReader getReader() {
		// Creates a new tracked reader on every call and never returns a cached one.
		return newReader();
	}

	@Override
	public IndexReader newReader() {
		// we need an index view which is readonly and from when this
		// connection was created.
		final IndexReader aReader = MvccIndexReader.forWriteTx(this,
															   snapshotIdxData,
															   snapshotState.getStatistics(),
		                                                       snapshotState.getMappings());
		// Readers are never removed from this set, so close() closes every reader this connection
		// handed out.
		openReaders.add(aReader);

		return aReader;
	}

	@Override
	public PlanCache getPlanCache() {
		return mIndex.getPlanCache();
	}

	@Override
	public void close() throws IndexException {
		// compareAndSet lets only the first close, even among concurrent calls, run the loop that
		// closes the readers.
		if (closed.compareAndSet(false, true)) {
			for (final IndexReader aReader : openReaders) {
				aReader.close();
			}
		}
	}

	@Override
	public Metadata getOptions() {
		return snapshotIdxData.getOptions();
	}

	@Override
	public Index getIndex() {
		return mIndex;
	}
}
