package com.selrobex.drasator.index;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains/counts of IndexAccessors currently using IndexDatas.
 * 
 * 
 */
final class IndexDataAccess {

	/**
	 * Each IndexData stays alive while its count is above zero and is disposed when the count
	 * reaches zero.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(IndexDataAccess.class);

	/**
	 * Contains information about currently open IndexDatas.
	 */
	static class AccessCount {

		private final IndexData mAccessedData;
		private final AtomicInteger mCount;

		/**
		 * Initializes with zero number of accessors.
		 */
		public AccessCount(IndexData theData) {
			mAccessedData = theData;
			mCount = new AtomicInteger(0);
		}

		/**
		 * Updates the named IndexData access count by theUpdate.
		 * 
		 * @param theUpdate
		 * @return
		 */
		private int update(int theUpdate) {
			return mCount.addAndGet(theUpdate);
		}

		@Override
		public String toString() {
			return mAccessedData + "[" + mCount + "]";
		}
	}

	private final ConcurrentMap<IndexAccessor, AccessCount> mAccessors = Maps
			.newConcurrentMap();
	private final ConcurrentMap<IndexData, AccessCount> mAccessCounts = Maps
			.newConcurrentMap();

	private IndexData mData;

	/**
	 * Creates IndexDataAccess with IndexData theData
	 * 
	 * @param theData
	 */
	IndexDataAccess(IndexData theData) {
		mData = theData;
		// The current data holds one count of its own, released by setData when it is replaced.
		createCount(mData);
	}

	/**
	 * Change theNewData
	 * 
	 * @param theNewData
	 */
	void setData(IndexData theNewData) {
		// The new data is counted before the old one is released, so a base shared by both never
		// drops to zero in between and is not disposed.
		createCount(theNewData);
		decrementCount(mData);
		mData = theNewData;
	}

	/**
	 * Called when an index accessor is created.
	 * 
	 */
	void addAccessor(IndexAccessor theAccessor) {
		// The accessor stays tied to the data that is current now; later removal releases this
		// same data even after setData.
		AccessCount aCount = incrementCount(mData);
		mAccessors.put(theAccessor, aCount);
	}

	/**
	 * Called when an index accessor is updated.
	 * 
	 */
	void updateAccessor(IndexAccessor theAccessor) {
		// Moves the accessor from the data it held to the current data.
		removeAccessor(theAccessor);
		addAccessor(theAccessor);
	}

	/**
	 * Called when an index accessor is closed.
	 * 
	 */
	void removeAccessor(IndexAccessor theAccessor) {

		AccessCount aAccess = mAccessors.remove(theAccessor);
		if (aAccess == null) {
			LOGGER.warn("Already closed: {}", theAccessor);
			return;
		}

		decrementCount(aAccess.mAccessedData);
	}

	private AccessCount createCount(IndexData aData) {
		return updateCount(aData, 1, true);
	}

	private AccessCount incrementCount(IndexData aData) {
		return updateCount(aData, 1, false);
	}

	private AccessCount decrementCount(IndexData aData) {
		return updateCount(aData, -1, false);
	}

	private AccessCount updateCount(IndexData aData, int theUpdate,
			boolean theCreate) {

		AccessCount aAccess = mAccessCounts.get(aData);
		if (aAccess == null) {
			if (!theCreate) {
				throw new IllegalStateException(aData + " already closed");
			}
			aAccess = new AccessCount(aData);
			mAccessCounts.put(aData, aAccess);
		}

		int aCount = aAccess.update(theUpdate);
		// At zero the entry is dropped and the data disposed; any later increment or decrement
		// then throws IllegalStateException.
		if (aCount == 0) {
			mAccessCounts.remove(aData);
			aData.dispose();
		}

		if (LOGGER.isDebugEnabled()) {
			if (aCount < 0) {
				LOGGER.debug("Access count is negative: " + aCount);
			}
			LOGGER.debug(aData + " access " + (theUpdate > 0 ? "++" : "--")
					+ ": " + aCount);
		}

		// The same change goes down the base chain, so a base stays counted while any data built
		// on it is counted.
		IndexData aBaseData = aAccess.mAccessedData.getBaseData();
		if (aBaseData != null) {
			updateCount(aBaseData, theUpdate, theCreate);
		}
		return aAccess;
	}

	/**
	 * Called when all accessors are closing.
	 * 
	 */
	void close() {
		if (!mAccessors.isEmpty()) {
			LOGGER.debug("Open accessors: {}", mAccessors.keySet());
		}
		// Only the bookkeeping is cleared; no data is disposed here.
		mAccessors.clear();
		mAccessCounts.clear();
	}
}
