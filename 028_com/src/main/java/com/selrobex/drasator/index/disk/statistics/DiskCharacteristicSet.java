/*
 * Holds one characteristic set's property counts and distinct count, plus per-object counts kept
 * in a shared B+ tree keyed by this set's ID and the object. A set built with an updater is in its
 * build phase: setObjectCounts streams counts into the updater, and the tree reads refuse to run.
 * A set built without one reads and increments tree entries directly.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.procedures.LongIntProcedure;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSet extends AbstractCharacteristicSet {

	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsStatistics.class);
	
	private final int mID;
	private BPlusTree<ObjectCount> mObjCountTree = null;

	private final IndexUpdater<ObjectCount> mTreeUpdater;

	public DiskCharacteristicSet(final LongIntHashMap thePropMap, long theDistinct, BPlusTree<ObjectCount> theTree, IndexUpdater<ObjectCount> theBuilder) {
		super(thePropMap, theDistinct);
		// The ID is a hash of the signature keys, so sets with equal keys get equal IDs and share
		// one key prefix in the object-count tree.
		mID = new HashCodeBuilder().append(super.getSignature().getKeys()).toHashCode();
		mObjCountTree = theTree;
		mTreeUpdater = theBuilder;
	}
	
	DiskCharacteristicSet(final LongIntHashMap thePropMap, long theDistinct, BPlusTree<ObjectCount> theTree) {
		this(thePropMap, theDistinct, theTree, null);
	}

	@Override
	public int getID() {
		return mID;
	}

	void setObjectCountTree(BPlusTree<ObjectCount> theTree) {
		mObjCountTree = theTree;
	}

	@Override
	public int getObjectCount(long theObj) {
		// checkTree's exception is not caught here, so calling this on a set that still holds an
		// updater propagates it. A lookup IndexException is logged and gives 0.
		try {
			checkTree();
			ObjectCount aKey = new ObjectCount(getID(), theObj, -1);
			ObjectCount aEntry = mObjCountTree.get(aKey);
			if (aEntry == null) {
				return 5; // only counts above 10 are stored, so estimate the rest
			}
			return aEntry.getCount();
		} catch (IndexException e) {
			LOGGER.error("Cannot access object count statistics", e);
		}
		return 0;
	}

	@Override
	public int incrementObjectCount(long theObj) {
		// Returns the count before the increment, or 0 for a new object, which is written with
		// count 1. Any exception, including the one from checkTree, is logged and 0 is returned.
		int aPrev = 0;
		try {
			checkTree();

			final ObjectCount aSearchEntry = new ObjectCount(getID(), theObj, -1);
			ObjectCount aEntry = mObjCountTree.get(aSearchEntry);

			if (aEntry == null) {
				aSearchEntry.setCount(1);
				aEntry = aSearchEntry;
			}
			else {
				aPrev = aEntry.getCount();
				aEntry.setCount(aPrev + 1);
			}

			IndexUpdaters.update(mObjCountTree.insert(), aEntry);

		} catch (Exception e) {
			LOGGER.error("Cannot update object count statistics", e);
		}

		return aPrev;
	}

	/**
	 * Tree access is allowed only for sets constructed without an updater.
	 */
	private void checkTree () {
		if (mTreeUpdater != null) {
			throw new RuntimeException("Object count statistics has not yet built");
		}
	}

	@Override
	protected void setObjectCounts(LongIntHashMap theCounts) {
		try {
			theCounts.forEach(new LongIntProcedure() {
				@Override
				public void apply(long theObjID, int theObjCount) {
					try {
						// Counts of 10 or less are never written, hence getObjectCount's estimate
						// of 5. An IndexException is rethrown unchecked, so the first failure
						// stops the remaining entries and is logged below.
						if (theObjCount > 10) {
							ObjectCount aValueToUpdate = new ObjectCount(getID(), theObjID, theObjCount);
							mTreeUpdater.value(aValueToUpdate);
						}
					} catch (IndexException e) {
						throw new RuntimeException (e);
					}
				}
			});
		}
		catch (RuntimeException e) {
			LOGGER.error("Cannot update object count statistics", e);
		}
	}

	@Override
	public int getPropertyCount(long theProp) {
		LongIntHashMap aPropMap = getPropertyMap();
		if (aPropMap.containsKey(theProp)) {
			return aPropMap.get(theProp);
		}
		else {
			// An unknown property is estimated as half the smallest stored count, at least 1:
			// counts {6, 20} give 3, and {1} gives 1. An empty map leaves Integer.MAX_VALUE,
			// giving 1073741823.
			int aSmallestCount = Integer.MAX_VALUE;
			for (IntCursor aCount : aPropMap.values()) {
				aSmallestCount = Math.min(aSmallestCount, aCount.value);
			}
			return Math.max(1, aSmallestCount / 2);
		}
	}
}
