/*
 * Describes a spilling hash collection whose keys come from a ByteReader. Blobs can be spilled to
 * it, and its memory tables can be restored.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

import java.io.IOException;

public interface ConventionalSpillingSupportedHashCollection
		extends SpillingSupportedHashTable, GenericSorterInitiator {

	TapeIterator keys();

	void restoreMemoryTables();

	void spillBlob(ByteReader theReader, int theOffset, int theLength)
			throws IOException;

	boolean contains(ByteReader theReader);

	/**
	 * Modifying is refused while the collection is opened. If it is iterating, the memory tables
	 * are restored first and the state moves back to active.
	 */
	default void checkModification() {
		if (isOpened()) {
			throw new IllegalStateException(
					"HashTable should be closed for put - use stop method");
		}
		if (isIterating()) {
			restoreMemoryTables();
			setActive();
		}
	}

}
