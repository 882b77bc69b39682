package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeKVStore;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The value file of a dictionary being bulk loaded (create mode BUILD): values are written into SST files and
 * get new ids, increasing from 256. A value written under an id the caller chose keeps that id, which must be
 * above every id given out so far.
 */
public final class RocksBulkLoadValueFile extends BaseLoadValueFile {

	/**
	 * The largest id written so far; ids up to 255 are reserved.
	 */
	private long mLastId = 255L;

	public RocksBulkLoadValueFile(MappingDictionary theDictionary,
	                              NativeKVStore theValueStore, Metadata theOptions,
	                              Path theRootDir)
					throws IOException {
		super(theDictionary, theValueStore, theOptions, theRootDir);
	}

	@Override
	public synchronized long write(ByteOutput theBytes, long theRequestedId) throws IOException {
		final long aId;
		// an id of UNKNOWN (-3) asks for a new id
		if (theRequestedId == ID.UNKNOWN) {
			aId = Math.max(mTimestampGenerator.nextTimestamp(), mLastId + 1);
		}
		else if (theRequestedId > mLastId) {
			aId = theRequestedId;
		}
		else {
			throw new IllegalArgumentException("Invalid dictionary ID: " + theRequestedId + " <= " + mLastId);
		}

		mLastId = aId;
		writeNext(theBytes, aId);
		return aId;
	}

	@Override
	public void close() throws IOException {
		try {
			// the sequence resumes after the last id written
			createTimestampGenerator(true, mLastId + 1);
		}
		finally {
			super.close();
		}
	}
}
