package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;

import java.io.File;
import java.io.IOException;

/**
 * Builder for {@link DiskSequentialTxLog}
 */
public final class DiskSequentialTxLogBuilder {

	/**
	 * Default size in bytes. The same size is passed on to every per-tx log.
	 */
	private int mBufferSize = 8096;
	/**
	 * The log format used to record transaction data
	 */
	private LogFormat mRecordFormat = DefaultLogFormat.V1;

	/**
	 * The log format used to stores transaction ids.
	 */
	private SequentialIdFormat mSequentialFormat = SequentialIdFormat.V1;

	/**
	 * By default the logical log is never rotated.
	 */
	private FileRotationStrategy mRotationStrategy = NO_ROTATION;

	/**
	 * theLocation must be an existing directory, or the constructor throws AssertionError.
	 * Settings are copied at build time, so later builder changes don't affect logs already built.
	 */
	public DiskSequentialTxLog build(File theLocation) throws IOException {
		return new DiskSequentialTxLog(theLocation, mBufferSize, mSequentialFormat, mRecordFormat, mRotationStrategy);
	}


	/**
	 * Set the log format to use for storing records in the tx logs
	 *
	 * @param theFormat the format to use.
	 * @return this builder
	 */
	public DiskSequentialTxLogBuilder recordFormat(LogFormat theFormat) {
		mRecordFormat = theFormat;
		return this;
	}

	/**
	 * Set the log format to use for storing transaction ids in the control log
	 *
	 * @param theFormat the format to use.
	 * @return this builder
	 */
	public DiskSequentialTxLogBuilder sequentialFormat(SequentialIdFormat theFormat) {
		mSequentialFormat = theFormat;
		return this;
	}

	/**
	 * Set the data buffer size to use when writing to disk. I.e. the amount of data to keep in memory before the file is
	 * forced to disk.
	 *
	 * @param theBufferSize the size of the buffer, in bytes.
	 * @return this builder
	 */
	public DiskSequentialTxLogBuilder bufferSize(int theBufferSize) {
		mBufferSize = theBufferSize;
		return this;
	}

	/**
	 * Configure the log file rotation strategy
	 * @param theRotationStrategy the rotation strategy to use
	 * @return this builder
	 */
	public DiskSequentialTxLogBuilder rotationStrategy(FileRotationStrategy theRotationStrategy) {
		mRotationStrategy = theRotationStrategy;

		return this;
	}

	private static final FileRotationStrategy NO_ROTATION = new FileRotationStrategy() {
		@Override
		public boolean needsRotation(File theFile) {
			return false;
		}
	};
}
