package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * This class implements the iteration of the elements of a tuple layout for
 * the aggregator in case the finished value is in ByteReader (Disk, Blob).
 * <p>
 * The class is based on {@link com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator}
 */
public final class AggregatorByteReaderAssemblingTapeIterator extends BaseAggregatorSegmentedTapeIterator {

	private final ConventionalHashTableContext mHashTableContext;
	private final Supplier<Comparator> mDefaultComparatorHolder;
	/**
	 * Shared with other iterators. While it is true, nextSegment0 offers nothing; a match sets it,
	 * so only one matching segment is handed out until it is set false again.
	 */
	private final MutableBoolean mBlobFetchingMarker;

	private final boolean mUseBigEndian;

	/**
	 * The left factory builds the input bound by setByteReader. The right one builds a fresh input
	 * over the context's key reader on every compare.
	 */
	private final HashTableTapeElementInputFactory mLeftTapeElementInputFactory;
	private final HashTableTapeElementInputFactory mRightTapeElementInputFactory;

	private boolean mRecordMatching;
	private HashTableTapeElementInput mSourceTapeElementInput;
	/**
	 * Hash of the left record given to setByteReader. The comparator only runs when the context's
	 * cached hash equals this value.
	 */
	private int mCachedHashCode;

	/**
	 * Creates new {@code AggregatorByteReaderAssemblingTapeIterator}
	 *
	 * @param theComparatorHolder - a supplier for current comparator
	 * @param theHashTableContext - hash table context
	 * @param theMemoryContext    - memory context
	 * @param theBlobFetchingMarker - indicates an ongoing process of fetching Blob data
	 */
	public AggregatorByteReaderAssemblingTapeIterator(Supplier<Comparator> theComparatorHolder,
													  ConventionalHashTableContext theHashTableContext,
													  MemoryContext theMemoryContext, MutableBoolean theBlobFetchingMarker) {
		mHashTableContext = theHashTableContext;
		mBlobFetchingMarker = theBlobFetchingMarker;
		mDefaultComparatorHolder = theComparatorHolder;
		mUseBigEndian = theMemoryContext.isUseBigEndian();
		mLeftTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
		mRightTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
	}

	/**
	 * Get the partition hashcode to indicate if we should open a new partition
	 *
	 * @return partition hash code
	 */
	@Override
	public int partitionHashCode() {
		return mHashTableContext.getCachedPartitionHashCode();
	}

	/**
	 * Get the hashcode value for the current value
	 *
	 * @return hash code
	 */
	@Override
	public int currentHashCode() {
		return mHashTableContext.getCachedHashCode();
	}

	/**
	 * Returns the {@code recordsCount} records for the current segment
	 *
	 * @return records count
	 */
	@Override
	public long recordsCount() {
		// Returns 1 only while a match is pending. hasNext0 consumes the flag, so after the single
		// element is taken this reports 0.
		return mRecordMatching ? 1 : 0;
	}

	/**
	 * Moves to the following segment of data, identical to the last returned value
	 *
	 * @return next segment can be got
	 */
	@Override
	public boolean nextSegment0() {
		setInitialState();
		// While the shared marker is set, no segment is offered, even if the record would match.
		if (mBlobFetchingMarker.booleanValue()) {
			return false;
		}
		compare();
		// Mark the Blob data as being fetched when the record matches.
		mBlobFetchingMarker.setValue(mRecordMatching);
		return mRecordMatching;
	}

	/**
	 * Advance the iterator and return if this iterator has any new elements to return.
	 * If call {@code hasNext} again hasNext state should be the same as before you call it first time.
	 * So i.e. after the first call of the hasNext() you have {@code true} result value
	 * (that means that you can start to iterate values within your {@code while(hasNext())} loop),
	 * you should initiate the iteration by calling {@code next()}. All successive calls of {@link #nextSegment()}
	 * should provide as the result that you can still run the iteration of the hasNext() within you loop.
	 * <p>
	 * Please note that you should not call {@code hasNext()} before you call {@code next()}
	 * (any number of times), because it leads to incorrect behavior when
	 * {@code next()} returns not actually next value, but previous.
	 *
	 * @return has new elements
	 */
	@Override
	public boolean hasNext0() {
		// Yields exactly one element per match: the first call returns true and consumes the flag,
		// and later calls return false.
		if (mRecordMatching) {
			mRecordMatching = false;
			return true;
		}
		return false;
	}

	/**
	 * Return next matching segment tuples layout.
	 * This method should be called only is you need to iterate data elements within the current segment.
	 * You should have already obtained also the {@code hashCode} of the current segment.
	 * (this data is needed if you have sorted/partitioned iterators) via calls
	 * {@link #currentHashCode()}/{@link #partitionHashCode()}.
	 *
	 * @return segment data elements iterator, or {@code null} if something goes wrong
	 */
	@Override
	public HashTableTapeElementInput next0() {
		return mSourceTapeElementInput;
	}

	/**
	 * Reset internal state
	 */
	@Override
	public void reset0() {
		mRecordMatching = false;
		resetInput();
	}

	/**
	 * Closes this resource, relinquishing any underlying resources.
	 *
	 * @throws IOException in case underlying resource cannot be closed
	 */
	@Override
	public void close0() throws IOException {
		reset0();
	}

	/**
	 * Dispose this resource, relinquishing any underlying resources.
	 */
	@Override
	public void dispose0() {
		mRecordMatching = false;
		mSourceTapeElementInput = null;
		// Both factories are disposed, since each may hold inputs created in setByteReader or
		// compare.
		mLeftTapeElementInputFactory.dispose();
		mRightTapeElementInputFactory.dispose();
	}

	/**
	 * Compare records from left and right input byte reader and sets {@code mRecordMatching}
	 */
	private void compare() {
		// Equal hashes are only a cheap prefilter; the comparator decides real key equality. The
		// left input is rewound first, so every comparison reads it from offset 0.
		if (mHashTableContext.getCachedHashCode() == mCachedHashCode) {
			resetInput();
			mRecordMatching = mDefaultComparatorHolder.get().equal(
				mSourceTapeElementInput, mRightTapeElementInputFactory.createByteReaderInput(mHashTableContext.
					getKeyReader(), mUseBigEndian));
			resetInput();
		}
	}

	/**
	 * Reset left input ByteReader
	 */
	private void resetInput() {
		// IOException is wrapped unchecked because none of the callers declare it.
		try {
			if (mSourceTapeElementInput != null) {
				mSourceTapeElementInput.setPosition(0);
			}
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Set byte reader for left input
	 *
	 * @param theByteReader byte reader for left input
	 */
	public void setByteReader(ByteReader theByteReader, int theCachedHashCode) {
		// Rebinding clears any pending match and creates a new left input on every call.
		mRecordMatching = false;
		mCachedHashCode = theCachedHashCode;
		mSourceTapeElementInput = mLeftTapeElementInputFactory.createByteReaderInput(theByteReader, mUseBigEndian);
	}
}
