/*
 * Keeps a trie of characteristic sets in a B+ tree, and both constructors install a Guava-backed
 * cache handler. A key with no stored set resolves to an empty set whose property counts and
 * distinct count are zero. Before a set is written, saveValueToDisk caps its property map at
 * MAX_PROPERTY_MAP_SIZE entries by dropping the properties with the lowest counts, then passes the
 * write to the superclass.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.LongIntCursor;
import com.selrobex.drasator.index.disk.DiskTrie;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeBackedTrie;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.selrobex.drasator.index.statistics.MemCharacteristicSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Class that is able to build and store trie of characteristic sets on disk
 */
class PersistentCharSetTrie extends BPlusTreeBackedTrie<AbstractCharacteristicSet> {
    private static final int MAX_PROPERTY_MAP_SIZE = 300;

    protected PersistentCharSetTrie(BPlusTree<AbstractCharacteristicSet> theTree) {
        super(theTree);
        setCacheHandler(createCacheHandler());
    }

    protected PersistentCharSetTrie(final BPlusTreeBuilder<AbstractCharacteristicSet> theBuilder) {
        super(theBuilder);
        setCacheHandler(createCacheHandler());
    }

    protected static DiskTrie.CacheHandler<AbstractCharacteristicSet> createCacheHandler() {
        return new DiskTrie.GuavaCacheHandler<>();
    }

    @Override
    protected AbstractCharacteristicSet getEmptyValueForTheKey(long[] theKey) {
        return AbstractCharacteristicSet.empty(theKey);
    }

    @Override
    protected AbstractCharacteristicSet getEmptyValueForTheKey(List<Long> theKey) {
        LongIntOpenHashMap aPropMap = new LongIntOpenHashMap(theKey.size());
        for (long aKeyPart : theKey) {
            aPropMap.put(aKeyPart, 0);
        }
        return new MemCharacteristicSet(aPropMap, 0);
    }

    @Override
    protected void saveValueToDisk(final long[] theKey, final AbstractCharacteristicSet theSet) throws IOException {
        // A null set is skipped, and nothing is written for that key.
        if (theSet == null) {
            return;
        }

        if (theSet.getPropertyMap().size() > MAX_PROPERTY_MAP_SIZE) {
            //Large property maps get the properties with low counts removed before saving
            int aToRemove = theSet.getPropertyMap().size() - MAX_PROPERTY_MAP_SIZE;
            // Groups property ids by their count; the tree map orders the groups by ascending
            // count, so flattening its values lists properties from the lowest count to the
            // highest.
            SortedMap<Integer, List<Long>> aCountMap = Maps.newTreeMap();
            for (LongIntCursor aCursor : theSet.getPropertyMap()) {
                List<Long> aProps = aCountMap.get(aCursor.value);
                if (aProps == null) {
                    aProps = new ArrayList<>();
                    aCountMap.put(aCursor.value, aProps);
                }
                aProps.add(aCursor.key);
            }

            List<Long> aLowest = new ArrayList<>();
            for (List<Long> aProps : aCountMap.values()) {
                aLowest.addAll(aProps);
            }

            // Example: with 305 properties, aToRemove is 5, and the first five ids of the
            // ascending list are removed. Ties within one count follow the hash map's iteration
            // order. The set passed in is changed in place, so the caller's set also loses these
            // properties.
            for (long aProp : aLowest.subList(0, aToRemove)) {
                theSet.getPropertyMap().remove(aProp);
            }
        }
        super.saveValueToDisk(theKey, theSet);
    }
}
