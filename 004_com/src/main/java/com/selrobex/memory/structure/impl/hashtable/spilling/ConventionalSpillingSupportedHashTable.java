/*
 * A spilling hash table keyed by bytes, which adds lookUpByKey to find what is stored under a key.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.TapeIterator;

public interface ConventionalSpillingSupportedHashTable extends
		ConventionalSpillingSupportedHashCollection {

	@Override
	TapeIterator keys();

	@Override
	boolean contains(ByteReader theReader);

	TapeIterator lookUpByKey(ByteReader theReader);


}
