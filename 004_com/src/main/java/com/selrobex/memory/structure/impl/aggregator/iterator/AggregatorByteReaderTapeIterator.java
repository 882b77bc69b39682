package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * This class implements the iteration of the elements of a tuple layout for
 * the aggregator in case the finished value is in ByteReader (Disk, Blob).
 * <p>
 * The class is based on {@link com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator}
 */
public final class AggregatorByteReaderTapeIterator extends BaseAggregatorSegmentedTapeIterator {

	private final HashTableTapeElementInputFactory mTapeElementInputFactory;
	private final MutableBoolean mBlobFetchingMarker;

	private final boolean mUseBigEndian;

	private HashTableTapeElementInput mSourceTapeElementInput;
	private boolean mElementFetched;

	/**
	 * Creates new {@code AggregatorByteReaderTapeIterator}
	 *
	 * @param theMemoryContext    - memory context
	 * @param theBlobFetchingMarker - indicates an ongoing process of fetching Blob data
	 */
	public AggregatorByteReaderTapeIterator(MemoryContext theMemoryContext, MutableBoolean theBlobFetchingMarker) {
		mBlobFetchingMarker = theBlobFetchingMarker;
		mUseBigEndian = theMemoryContext.isUseBigEndian();
		mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
	}

	/**
	 * Returns the {@code recordsCount} records for the current segment
	 *
	 * @return records count
	 */
	@Override
	public long recordsCount() {
		// The segment is always the single value held in the byte reader.
		return 1;
	}

	/**
	 * Moves to the following segment of data, identical to the last returned value
	 *
	 * @return next segment can be got
	 */
	@Override
	public boolean nextSegment0() {
		// Succeeds only once while the shared marker stays set. The first call sets it, and every
		// later call returns false until it is set false again.
		if (mBlobFetchingMarker.booleanValue()) {
			return false;
		}
		mBlobFetchingMarker.setValue(true);
		return true;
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
		// Returns true exactly once, and false afterwards until reset0 clears mElementFetched.
		if (mElementFetched) {
			return false;
		}
		else {
			mElementFetched = true;
			return true;
		}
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
		// Rewinds the input to offset 0 along with the flag, so the same element can be read again
		// from the start.
		mElementFetched = false;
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
		// The reference is dropped and the factory is disposed, so next0 returns null afterwards.
		mSourceTapeElementInput = null;
		mTapeElementInputFactory.dispose();
	}

	/**
	 * Reset source input ByteReader
	 */
	private void resetInput() {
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
	public void setByteReader(ByteReader theByteReader, int theCachedHashCode, int thePartitionCachedHashCode) {
		// Hash codes are kept in the inherited fields rather than read from a hash table context.
		// They must be set before the segment is consumed.
		mPartitionHashCode = thePartitionCachedHashCode;
		mHashCode = theCachedHashCode;
		mSourceTapeElementInput = mTapeElementInputFactory.createByteReaderInput(theByteReader, mUseBigEndian);
	}
}
