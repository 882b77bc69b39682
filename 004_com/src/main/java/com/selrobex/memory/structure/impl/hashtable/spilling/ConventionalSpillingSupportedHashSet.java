/*
 * A spilling hash set keyed by bytes, which narrows the collection's keys and membership test.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.TapeIterator;

public interface ConventionalSpillingSupportedHashSet
		extends ConventionalSpillingSupportedHashCollection {

	@Override
	TapeIterator keys();

	@Override
	boolean contains(ByteReader theReader);


}
