/*
 * Reads records of two consecutive longs from a file. super.readNext fills the first value and
 * this class then reads the second, so current and current2 always describe the same record.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class DoubleLongDiskAddressableTapeIterator extends LongDiskAddressableTapeIterator implements DoubleLongAddressableTapeIterator {

	private long mLongValue2;

	public DoubleLongDiskAddressableTapeIterator(final FileReader fileReader) {
		super(fileReader);
	}

	@Override
	public long current2() {
		return mLongValue2;
	}

	@Override
	protected void readNext() {
		super.readNext();
		try {
			mLongValue2 = mFileReader.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}
}
