/*
 * Characteristic set whose property counts come from an in-memory map and whose per-object counts
 * live in a B+ tree of ObjectCount entries keyed by this set's ID. Counts are written through a
 * supplied updater; a set built without one is read-only, and writing counts to it throws. Lookups
 * never throw: a missing object yields 5, and a tree error is logged and yields 0.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.LongIntCursor;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.google.common.collect.Iterators;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * BTree based CharacteristicSet
 * </p>
 * 
 */
public class DiskCharacteristicSet extends AbstractCharacteristicSet {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsStatistics.class);
    private final int mID;
    private BPlusTree<ObjectCount> mObjCountTree = null;
    private final Supplier<IndexUpdater<ObjectCount>> mUpdaterSupplier;

    public DiskCharacteristicSet(LongIntHashMap thePropMap, long theDistinct, BPlusTree<ObjectCount> theTree, Supplier<IndexUpdater<ObjectCount>> theUpdaterSupplier) {
        super(thePropMap, theDistinct);
        // The ID is the hash of the signature's keys, so sets with equal key arrays share the same
        // object count entries in the tree.
        mID = Arrays.hashCode(getSignature().getKeys());
        
        mObjCountTree = theTree;
        mUpdaterSupplier = theUpdaterSupplier;
    }
    
    DiskCharacteristicSet(LongIntHashMap thePropMap, long theDistinct, BPlusTree<ObjectCount> theTree) {
        this(thePropMap, theDistinct, theTree, null);
    }

    @Override
    public int getID() {
        return mID;
    }

    @Override
    public int getObjectCount(long theObj) {
        try {
            // ObjectCount ordering ignores the count of -1, so the lookup matches on character set
            // ID and object ID alone.
            ObjectCount aKey = new ObjectCount(getID(), theObj, -1);
            ObjectCount aEntry = mObjCountTree.get(aKey);
            if (aEntry == null) {
                // no stored count for this object, fall back to a default value
                return 5;
            }
            return aEntry.getCount();
        }
        catch (IndexException e) {
            LOGGER.error("Cannot access object count statistics", e);
            return 0;
        }
    }
    
    @Override
    protected void setObjectCounts(LongIntHashMap theCounts) {
        if (mUpdaterSupplier == null) {
            throw new IllegalStateException("Cannot update object counts after statistics has been built");
        }
        // only counts above 10 are stored
        Iterator<ObjectCount> aCountIter = Iterators.transform(
                        Iterators.filter(theCounts.iterator(), (LongIntCursor cursor) -> cursor.value > 10),
                        (LongIntCursor cursor) -> new ObjectCount(getID(), cursor.key, cursor.value));
        // The iterator is lazy, so filtering and conversion happen while the update consumes it.
        // Counts of 10 or less are never stored, so those objects later read back as 5.
        try {
            IndexUpdaters.update(mUpdaterSupplier.get(), aCountIter);
        } catch (IndexException e) {
            LOGGER.error("Failed to update statistics", e);
        }
    }
    
    @Override
    public int getPropertyCount(long theProp) {
        LongIntHashMap aPropMap = getPropertyMap();
        if (aPropMap.containsKey(theProp)) {
            return aPropMap.indexGet(aPropMap.indexOf(theProp));
        }
        else {
            // An unknown property is estimated at half the smallest known count, but at least 1.
            // Counts {8, 3} give 1, counts {20, 10} give 5, and an empty map gives
            // Integer.MAX_VALUE / 2.
            int aSmallestCount = Integer.MAX_VALUE;
            for (IntCursor aCount : aPropMap.values()) {
                aSmallestCount = Math.min(aSmallestCount, aCount.value);
            }
            return Math.max(1, aSmallestCount / 2);
        }
    }
    
}
