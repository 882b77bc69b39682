/*
 * Extends the element input with hash-table settings (uniqueness mode, element header) and reads
 * of a segment element count and a next element address, and its clone takes a hash-table factory.
 */
package com.selrobex.memory.structure.input;

public interface HashTableTapeElementInput extends TapeElementInput {
	void setUniquenessMode(boolean theUniquenessMode);

	void setElementHeader(boolean theElementHeader);

	long getSegmentElementsCount();

	long readNextElementAddress();

	HashTableTapeElementInput cloneInput(HashTableTapeElementInputFactory theFactory);

	/**
	 * Sends the generic clone to the hash-table overload when the factory is of that kind; any
	 * other factory type throws UnsupportedOperationException.
	 */
	default <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
		if (theTapeElementInputFactory instanceof HashTableTapeElementInputFactory) {
			return (T) cloneInput((HashTableTapeElementInputFactory) theTapeElementInputFactory);
		} else {
			throw new UnsupportedOperationException("unsupported");
		}
	}

}
