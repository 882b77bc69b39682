/*
 * Reads three-long records from a file. The parent readNext takes the first two longs and this
 * class the third, so current, current2 and current3 share one record.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class TripleLongDiskAddressableTapeIterator extends DoubleLongDiskAddressableTapeIterator implements TripleLongAddressableTapeIterator {

	private long mLongValue3;

	public TripleLongDiskAddressableTapeIterator(final FileReader fileReader) {
		super(fileReader);
	}

	@Override
	public long current3() {
		return mLongValue3;
	}

	@Override
	protected void readNext() {
		super.readNext();
		try {
			mLongValue3 = mFileReader.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}
}
