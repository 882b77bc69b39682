/*
 * Stores characteristic sets in a trie backed by a B+ tree, with a Guava-based cache handler set
 * up in the constructor. For a key with no stored value it supplies an empty set, and it trims an
 * oversized property map before each write to disk.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.cursors.LongIntCursor;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.DiskTrie;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeBackedTrie;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.google.common.primitives.Longs;

import java.util.Arrays;

class PersistentCharSetTrie extends BPlusTreeBackedTrie<AbstractCharacteristicSet> {

	private static final int MAX_PROPERTY_MAP_SIZE = 300;

	protected PersistentCharSetTrie(final BPlusTree<AbstractCharacteristicSet> theTree) {
		super(theTree);
		setCacheHandler(createCacheHandler());
	}

	protected static DiskTrie.CacheHandler<AbstractCharacteristicSet> createCacheHandler() {
		return new DiskTrie.GuavaCacheHandler<>();
	}

	@Override
	protected AbstractCharacteristicSet getEmptyValueForTheKey(final long[] theKey) {
		return AbstractCharacteristicSet.empty(theKey);
	}

	@Override
	protected void saveValueToDisk(final long[] theKey, final AbstractCharacteristicSet theSet) throws IndexException {
		// A null set is skipped, so nothing is written for that key.
		if (theSet == null) {
			return;
		}

		// A set with more than 300 properties loses its lowest-count entries, removed from its own
		// map in place, so the caller's set is changed as well. For example, 305 entries drop the
		// 5 smallest counts and keep 300. The sort is stable, so tied counts stay in map iteration
		// order.
		if (theSet.getPropertyMap().size() > MAX_PROPERTY_MAP_SIZE) {
			long[][] aCounts = new long[theSet.getPropertyMap().size()][2];
			int i = 0;
			int aToRemove = theSet.getPropertyMap().size() - MAX_PROPERTY_MAP_SIZE;
			for (LongIntCursor aCursor : theSet.getPropertyMap()) {
				aCounts[i][0] = aCursor.key;
				aCounts[i][1] = aCursor.value;
				i++;
			}
			Arrays.sort(aCounts, (first, second) -> Longs.compare(first[1], second[1]));
			for (i = 0; i < aToRemove; i++) {
				theSet.getPropertyMap().remove(aCounts[i][0]);
			}
		}
		super.saveValueToDisk(theKey, theSet);
	}
}
