/*
 * Reads four-long records from a file. The readNext chain runs up from the single-long class, so
 * the fourth long is read last and kept for current4.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class QuadLongDiskAddressableTapeIterator extends TripleLongDiskAddressableTapeIterator implements QuadLongAddressableTapeIterator {

	private long mLongValue4;

	public QuadLongDiskAddressableTapeIterator(final FileReader fileReader) {
		super(fileReader);
	}

	@Override
	public long current4() {
		return mLongValue4;
	}

	@Override
	protected void readNext() {
		super.readNext();
		try {
			mLongValue4 = mFileReader.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}
}
