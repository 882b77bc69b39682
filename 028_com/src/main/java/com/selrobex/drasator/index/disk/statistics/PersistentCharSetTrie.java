package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.cursors.LongIntCursor;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.disk.DiskTrie;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeBackedTrie;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.google.common.collect.Maps;
import com.google.common.collect.TreeMultimap;

import java.util.SortedMap;

/**
 * A trie backed by a B+Tree that stores characteristic sets.  It imposes a
 * maximum size on the number of properties stored per characteristic set,
 * to keep very large characteristic sets at a manageable size.
 */
class PersistentCharSetTrie extends BPlusTreeBackedTrie<AbstractCharacteristicSet> {

	/**
	 * Sets with more properties than this are trimmed before they are written.
	 */
	private static final int MAX_PROPERTY_MAP_SIZE = 300; 

	protected PersistentCharSetTrie(final BPlusTree<AbstractCharacteristicSet> theTree) {
		super(theTree);
		// Both constructors install a Guava-backed cache handler.
		setCacheHandler(createCacheHandler());
	}
	
	protected PersistentCharSetTrie(final BPlusTree<AbstractCharacteristicSet> theTree, final IndexUpdater<AbstractCharacteristicSet> theBuilder) {
		super(theTree, theBuilder);
		setCacheHandler(createCacheHandler());
	}
	
	protected static DiskTrie.CacheHandler<AbstractCharacteristicSet> createCacheHandler() {
		return new DiskTrie.GuavaCacheHandler<AbstractCharacteristicSet>();
	}
	
	@Override
	protected AbstractCharacteristicSet getEmptyValueForTheKey(long[] theKey) {
		return AbstractCharacteristicSet.empty(theKey);
	}
	
	@Override
	protected void saveValueToDisk(long[] theKey, AbstractCharacteristicSet theSet) throws IndexException {
		// Null values are not written at all.
		if (theSet == null) {
			return;
		}
		
		// size is too big, so remove the least occurring properties 
		// in this set, to keep the sets a sane size
		if (theSet.getPropertyMap().size() > MAX_PROPERTY_MAP_SIZE) {
			TreeMultimap<Integer, Long> aCountMap = TreeMultimap.create();
			for (LongIntCursor aCursor : theSet.getPropertyMap()) {
				// Properties are keyed by their count in a TreeMultimap, so properties with equal
				// counts share a key and all of them are kept.
				if (aCountMap.size() < MAX_PROPERTY_MAP_SIZE || aCursor.value < aCountMap.keySet().last()) {
					aCountMap.put(aCursor.value, aCursor.key);
				}
			}
			
			// remove the collected least frequently occurring properties
			for (long aProp : aCountMap.values()) {
				// Properties are removed from the set itself before the superclass writes it.
				theSet.getPropertyMap().remove(aProp);
			}
		}
			
		// now call the normal saving
		super.saveValueToDisk(theKey, theSet);	
	}
}
