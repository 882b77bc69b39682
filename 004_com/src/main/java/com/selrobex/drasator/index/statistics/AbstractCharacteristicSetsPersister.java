/*
 * Writes characteristic sets as a count followed by each set in compressed form, and reads them
 * back in the same order into the empty collection a subclass supplies. Both directions must use
 * the same compressor, since the bytes hold no format marker.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

public abstract class AbstractCharacteristicSetsPersister {

	protected abstract AbstractCharacteristicSetCompressor getCompressor();
	
	protected abstract AbstractCharacteristicSets getEmptyCharacteristicSets();

	public void write(ByteWriter theWriter, AbstractCharacteristicSets theCharSets) throws IOException {
		// The count comes first so read knows how many sets to decode.
		theWriter.writeVLong(theCharSets.size());
		for (AbstractCharacteristicSet aSet : theCharSets.getAllCharacteristicSets()) {
			getCompressor().compressTo(theWriter, aSet);
		}
	}

	public AbstractCharacteristicSets read(ByteReader theReader) throws IOException {
		long size = theReader.readVLong();
		AbstractCharacteristicSets aCharSets = getEmptyCharacteristicSets();
		for (int i = 0; i < size; i++) {
			AbstractCharacteristicSet aSet = getCompressor().decompressFrom(theReader);
			// Each decoded set is added under its own signature keys.
			aCharSets.add(aSet);
		}
		return aCharSets;
	}
}
