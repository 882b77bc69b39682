/*
 * Collects settings for a SequentialTxLog and passes them to its constructor. If a setter is not
 * called, the defaults are an 8096-byte buffer, DefaultLogFormat.V1 records, SequentialIdFormat.V2
 * ids, no rotation and no cleanup.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;

import java.io.File;
import java.io.IOException;

public final class SequentialTxLogBuilder {
    
    /**
     * This strategy answers false for every file.
     */
    private static final FileRotationStrategy NO_ROTATION = theFile -> false;

	private int mBufferSize = 8096;
	private LogFormat mRecordFormat = DefaultLogFormat.V1;
	private SequentialIdFormat mSequentialFormat = SequentialIdFormat.V2;
	private FileRotationStrategy mRotationStrategy = NO_ROTATION;
	private boolean mCleanAfterRotate = false;

	/**
	 * Each build truncates "logical.log" in the given directory, so building twice on one
	 * directory discards earlier id records.
	 */
	public SequentialTxLog build(File theLocation) throws IOException {
		return new SequentialTxLog(theLocation,
				                   mBufferSize,
		                           mSequentialFormat,
		                           mRecordFormat,
		                           mRotationStrategy,
		                           mCleanAfterRotate);
	}

	public SequentialTxLogBuilder recordFormat(LogFormat theFormat) {
		mRecordFormat = theFormat;
		return this;
	}

	public SequentialTxLogBuilder sequentialFormat(SequentialIdFormat theFormat) {
		mSequentialFormat = theFormat;
		return this;
	}

	public SequentialTxLogBuilder bufferSize(int theBufferSize) {
		mBufferSize = theBufferSize;
		return this;
	}

	public SequentialTxLogBuilder rotationStrategy(FileRotationStrategy theRotationStrategy) {
		mRotationStrategy = theRotationStrategy;
		return this;
	}

    /**
     * When true, the log deletes rotated ".log." files under its directory after each rotation.
     */
    public SequentialTxLogBuilder cleanAfterRotate(boolean theIsClean) {
        mCleanAfterRotate = theIsClean;
        return this;
    }
}
