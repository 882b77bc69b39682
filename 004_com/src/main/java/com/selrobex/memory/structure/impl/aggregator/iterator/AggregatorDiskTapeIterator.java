package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;

import java.io.IOException;

/**
 * Iterator for aggregator results on disk.
 * <p>
 * The class is based on {@link com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator}
 */
public final class AggregatorDiskTapeIterator extends BaseAggregatorSegmentedTapeIterator {

	private final FileReader mDiskInput;
	protected final HashTableMultiInputIterator mBaseDiskInputIterator;
	/**
	 * Records still to return from the current segment. reset0 sets it to 0, so hasNext0 returns
	 * false until nextSegment0 reads a header.
	 */
	protected long mRecordsCounter;

	/**
	 * Creates new {@code AggregatorDiskTapeIterator}
	 *
	 * @param theDiskInput             - cached run
	 * @param theBaseDiskInputIterator - {@link com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator}
	 */
	public AggregatorDiskTapeIterator(FileReader theDiskInput, HashTableMultiInputIterator theBaseDiskInputIterator) {
		mDiskInput = theDiskInput;
		mBaseDiskInputIterator = theBaseDiskInputIterator;
	}

	/**
	 * Advance the iterator and return if this iterator has any next element.
	 * Please note that you should not call {@code hasNext()} before you call {@code next()},
	 * because it leads to incorrect behavior when next() returns not actually next value, but previous.
	 *
	 * @return next element can be got
	 */
	@Override
	public boolean hasNext0() {
		// Each true result advances input 0 of the base iterator by one element and counts the
		// record down.
		if (mRecordsCounter <= 0) {
			return false;
		}
		mBaseDiskInputIterator.next(0);
		mTapeElementInput = mBaseDiskInputIterator.getInput(0);
		mRecordsCounter--;
		return true;
	}

	/**
	 * Moves to the following segment of data, identical to the last returned value
	 *
	 * @return next segment can be got
	 */
	@Override
	public boolean nextSegment0() {
		// The element from the previous segment is finished before the file moves on to the next
		// header.
		if (mTapeElementInput != null) {
			mTapeElementInput.finish();
		}
		// Each segment header is 16 bytes: an int hash (4), an int partition hash (4) and a long
		// record count (8). Fewer than 16 remaining bytes ends the iteration.
		if (!mDiskInput.checkAvailable(16)) {
			return false;
		}
		mHashCode = mDiskInput.readNextInt();
		mPartitionHashCode = mDiskInput.readNextInt();
		mRecordsCount = mDiskInput.readNextLong();
		mRecordsCounter = mRecordsCount;
		return true;
	}

	/**
	 * Return next element it any was got by calling {@link #hasNext()}.
	 *
	 * @return next element, {@code null} is no elements
	 */
	@Override
	public HashTableTapeElementInput next0() {
		return mTapeElementInput;
	}

	/**
	 * Reset internal state
	 */
	@Override
	public void reset0() {
		mRecordsCounter = 0;
		mBaseDiskInputIterator.reset();
	}

	/**
	 * Closes this resource, relinquishing any underlying resources.
	 *
	 * @throws IOException in case underlying resource cannot be closed
	 */
	@Override
	public void close0() throws IOException {
		reset0();
		// State is reset before the file reader is closed.
		mDiskInput.close();
	}

	/**
	 * Dispose this resource, relinquishing any underlying resources.
	 */
	@Override
	public void dispose0() {
		super.dispose0();

		mBaseDiskInputIterator.dispose();
	}
}
