/*
 * Characteristic set for the disk-based statistics. Per-object occurrence counts are kept in a B+
 * tree whose keys combine this set's ID with an object ID. The public constructor takes a tree
 * builder that setObjectCounts fills with counts above 10. The finished tree is later attached
 * with setObjectCountTree, or passed directly to the package constructor when reading back from
 * disk. Object count lookups and updates need the tree to be attached first. Property counts come
 * from the property map held by the superclass.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.procedures.LongIntProcedure;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;

import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSet extends AbstractCharacteristicSet {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsStatistics.class);

    /**
     * A hash of the signature's property keys, so sets with equal signatures get the same ID. It
     * is the first part of every ObjectCount key this set writes or looks up.
     */
    private final int mID;

    /**
     * Stays null until a tree is attached. checkTree throws until then.
     */
    private BPlusTree<ObjectCount> mObjCountTree = null;

    /**
     * Null when the package constructor is used, because that path receives a finished tree.
     */
    private final BPlusTreeBuilder<ObjectCount> mTreeBuilder;

    public DiskCharacteristicSet(LongIntOpenHashMap thePropMap, long theDistinct, BPlusTreeBuilder<ObjectCount> theBuilder) {
        super(thePropMap, theDistinct);

        mID = new HashCodeBuilder().append(super.getSignature().getKeys()).toHashCode();

        mTreeBuilder = theBuilder;
    }

    DiskCharacteristicSet(LongIntOpenHashMap thePropMap, long theDistinct, BPlusTree<ObjectCount> theTree) {
        // The cast to BPlusTreeBuilder picks the public constructor. Without it, a bare null would
        // be an ambiguous match for both constructors.
        this(thePropMap, theDistinct, (BPlusTreeBuilder) null);
        this.mObjCountTree = theTree;
    }

    @Override
    public int getID() {
        return mID;
    }

    @Override
    public int getObjectCount(long theObj) {
        try {
            checkTree();

            // The search key is built from this set's ID and the object.
            ObjectCount aEntry = mObjCountTree.get(new ObjectCount(getID(), theObj, -1));

            // only objects occurring more than 10 times are stored, so assume a small count for the rest
            if (aEntry == null) {
                return 5;
            }

            return aEntry.getCount();
        }
        catch (IndexException e) {
            LOGGER.error("Cannot access object count statistics", e);
        }

        // count 0 indicates a failure
        return 0;
    }

    @Override
    public int incrementObjectCount(long theObj) {

        // Stays 0 when the object was not yet in the tree or when the update fails.
        int aPrev = 0;

        try {
            checkTree();

            ObjectCount aSearchEntry = new ObjectCount(getID(), theObj, -1);

            ObjectCount aEntry = mObjCountTree.get(aSearchEntry);

            if (aEntry == null) {
                // A new object starts at count 1. An existing one is raised by one, so a stored
                // count of 11 becomes 12 and 11 is returned.
                aSearchEntry.setCount(1);
                aEntry = aSearchEntry;
            }
            else {
                aPrev = aEntry.getCount();

                aEntry.setCount(aPrev + 1);
            }

            // Writes the entry back into the tree whether it is new or updated.
            mObjCountTree.insert().value(aEntry).finish();
        }
        catch (Exception e) {
            LOGGER.error("Cannot update object count statistics", e);
        }

        return aPrev;
    }

    private void checkTree() {
        if (mObjCountTree == null) {
            throw new RuntimeException("Object count statistics has not yet built");
        }
    }

    @Override
    protected void setObjectCounts(LongIntOpenHashMap theCounts) {

        try {
            theCounts.forEach(new LongIntProcedure() {
                @Override
                public void apply(long theObjID, int theObjCount) {
                    try {
                        // Only counts above 10 are stored. A count of exactly 10 is dropped, and
                        // getObjectCount then reports 5 for that object.
                        if (theObjCount > 10) {
                            mTreeBuilder.add(new ObjectCount(getID(), theObjID, theObjCount));
                        }
                    }
                    catch (IOException e) {
                        // The callback cannot throw IOException, so it is wrapped. It aborts
                        // forEach, and the remaining entries are not added.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        catch (RuntimeException e) {
            LOGGER.error("Cannot update object count statistics", e);
        }
    }

    void setObjectCountTree(BPlusTree<ObjectCount> theTree) {
        this.mObjCountTree = theTree;
    }

    @Override
    public int getPropertyCount(long theProp) {
        LongIntOpenHashMap aPropMap = getPropertyMap();

        if (aPropMap.containsKey(theProp)) {
            return aPropMap.get(theProp);
        }

        // For a property outside this set, the estimate is half the smallest property count in the
        // set, but at least 1. Counts {6, 9} give 3, and {1} gives 0, which is raised to 1.
        int aSmallestCount = Integer.MAX_VALUE;

        for (IntCursor aCount : aPropMap.values()) {
            aSmallestCount = Math.min(aSmallestCount, aCount.value);
        }

        return Math.max(1, aSmallestCount / 2);
    }
}
