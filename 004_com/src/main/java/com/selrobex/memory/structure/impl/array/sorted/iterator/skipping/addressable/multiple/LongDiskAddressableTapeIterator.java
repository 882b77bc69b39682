/*
 * Reads one long per call from the file at the reader's current position.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class LongDiskAddressableTapeIterator extends BaseLongDiskAddressableTapeIterator implements LongAddressableTapeIterator {

	private long mLongValue;

	public LongDiskAddressableTapeIterator(final FileReader fileReader) {
		super(fileReader);
	}

	@Override
	public long next() {
		// The wider subclasses override readNext, so here next reads a whole record of one to four
		// longs and returns the first.
		readNext();
		return mLongValue;
	}

	@Override
	public long current() {
		return mLongValue;
	}

	protected void readNext() {
		try {
			mLongValue = mFileReader.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

}
