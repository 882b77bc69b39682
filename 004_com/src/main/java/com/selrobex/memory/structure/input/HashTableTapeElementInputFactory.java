/*
 * Element-input factory for hash-table inputs, with the same header and uniqueness switches those
 * inputs carry.
 */
package com.selrobex.memory.structure.input;

public interface HashTableTapeElementInputFactory extends TapeElementInputFactory<HashTableTapeElementInput> {

	void setElementHeader(boolean theElementHeader);

	void setUniquenessMode(boolean theUniquenessMode);

}
