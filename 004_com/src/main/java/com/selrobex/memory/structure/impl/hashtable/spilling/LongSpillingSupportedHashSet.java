/*
 * A spilling set of long keys, where keys are spilled one at a time with spillLong.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.memory.structure.LongTapeIterator;

public interface LongSpillingSupportedHashSet extends SpillingSupportedHashTable {

	LongTapeIterator keys();

	boolean contains(long theKey);

	void spillLong(long theKey);

	/**
	 * Unlike the byte-keyed collections, this only switches from iterating back to active, with no
	 * memory tables to restore.
	 */
	default void checkModification() {
		if (isOpened()) {
			throw new IllegalStateException(
					"HashTable should be closed for put - use stop method");
		}
		if (isIterating()) {
			setActive();

		}
	}

}
