/*
 * Reads fixed-size records of longs one after another from a FileReader, and can position the
 * reader by byte address. Subclasses supply next and readNext, while this base only moves, probes
 * and closes the reader. IOExceptions go out through Utilities.rethrow because every method here
 * except close declares no checked exception.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.iterator.AddressableTapeIterator;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

abstract class BaseLongDiskAddressableTapeIterator implements AddressableTapeIterator {
	protected final FileReader mFileReader;

	public BaseLongDiskAddressableTapeIterator(final FileReader fileReader) {
		mFileReader = fileReader;
	}

	@Override
	public void gotoAddress(long address) {
		// Only a non-negative address moves the reader. A negative value leaves the
		// position unchanged.
		if (address >= 0) {
			try {
				mFileReader.setPosition(address);
			} catch (IOException theE) {
				throw Utilities.rethrow(theE);
			}
		}
	}

	@Override
	public boolean hasNext() {
		// Checks for at least Long.BYTES (8) bytes remaining at the reader's current position.
		return mFileReader.checkAvailable(Long.BYTES);
	}

	@Override
	public void reset() {
		try {
			mFileReader.setPosition(0L);
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public void dispose() {
		SpillingUtil.close(mFileReader);
	}

	@Override
	public void close() throws IOException {
		SpillingUtil.close(mFileReader);
	}
}
