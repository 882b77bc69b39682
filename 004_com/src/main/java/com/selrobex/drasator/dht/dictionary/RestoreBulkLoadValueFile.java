package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeKVStore;

import java.io.IOException;
import java.nio.file.Path;

public final class RestoreBulkLoadValueFile extends BaseLoadValueFile {

	/**
	 * Requested ids must be strictly increasing and above 255, so ids 0..255 are rejected.
	 */
	private long mLastRequestedId = 255L;

	/**
	 * The highest id that the earlier value files of the same restore took (each file holds the values of one step,
	 * whose ids interleave with the other steps'): the generator resumes after it too.
	 */
	private long mTakenId = 255L;

	public RestoreBulkLoadValueFile(MappingDictionary theDictionary,
	                                NativeKVStore theValueStore, Metadata theOptions,
	                                Path theRootDir)
					throws IOException {
		super(theDictionary, theValueStore, theOptions, theRootDir);
	}

	/**
	 * Resumes a restore: ids up to theLastRequestedId are taken already, by the values of other steps.
	 */
	public RestoreBulkLoadValueFile(MappingDictionary theDictionary,
	                                NativeKVStore theValueStore, Metadata theOptions,
	                                Path theRootDir, long theLastRequestedId)
					throws IOException {
		this(theDictionary, theValueStore, theOptions, theRootDir);
		mTakenId = Math.max(mTakenId, theLastRequestedId);
	}

	@Override
	public long write(ByteOutput theBytes, long theRequestedId) throws IOException {
		if (theRequestedId <= mLastRequestedId) {
			throw new IllegalArgumentException("Invalid dictionary ID: " + theRequestedId + " <= " + mLastRequestedId);
		}

		mLastRequestedId = theRequestedId;
		writeNext(theBytes, theRequestedId);
		return theRequestedId;
	}

	@Override
	public void close() throws IOException {
		try {
			// The generator resumes after the last restored id, so 1000 gives a next id of 1001.
			createTimestampGenerator(true, Math.max(mLastRequestedId, mTakenId) + 1);
		}
		finally {
			super.close();
		}
	}
}
