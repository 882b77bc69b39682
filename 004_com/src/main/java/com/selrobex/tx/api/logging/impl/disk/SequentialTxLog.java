/*
 * Keeps two on-disk logs in one directory: every TxLogRecord goes to a delegated records log, and
 * Started or Done records that carry a UUID also add a small id record to "logical.log". Id
 * records are framed by byte 2 and byte 3 and collected in a fixed-size buffer, which is written
 * to the file channel under an exclusive file lock when it fills or on flush. After the records
 * log reports a rotation, flush closes, rotates and reopens the logical file, optionally deleting
 * rotated files first. All public methods are synchronized, and append and flush throw once close
 * has run.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.ByteBufferDataOutput;
import com.selrobex.tx.api.logging.impl.DefaultLogDataOutput;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Closer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.UUID;

public final class SequentialTxLog implements TxLog {

	private final File mLocation;
	private final int mBufferSize;
	private final SequentialIdFormat mLogicalFormat;
	private final DiskTxLog mRecordsLog;
	/**
	 * These four fields are replaced by each init call, so they always belong to the current
	 * logical file.
	 */
	private DataOutput mOutput;
	private ByteBuffer mBuffer;
	private FileChannel mChannel;
	private RandomAccessFile mLogicalFile;
	private final File mLogicalSourceFile;
    private final boolean mRemoveOldLog;
	private boolean mIsClosed = false;

	public SequentialTxLog(File theLocation, int theBufferSize, SequentialIdFormat theSequentialFormat, LogFormat theRecordFormat, FileRotationStrategy theRotationStrategy, boolean theRemoveOldLog) throws IOException {
	    mRemoveOldLog = theRemoveOldLog;
        if (!theLocation.isDirectory()) {
			throw new AssertionError(theLocation.getAbsolutePath() + " must be a directory!");
		}

		mLocation = theLocation;
		mBufferSize = theBufferSize;
		mLogicalFormat = theSequentialFormat;
		mLogicalSourceFile = new File(theLocation, filename("logical"));

		File aRecordsFile = new File(mLocation, filename("records"));

		// init runs before the records log is built, so the logical file is truncated and gets its
		// header first.
		this.init();
		
		mRecordsLog = TxLogs.buildDiskLog()
							.bufferSize(mBufferSize)
							.format(theRecordFormat)
							.rotationStrategy(theRotationStrategy)
							.build(aRecordsFile);
	}

	private void init() throws IOException {
		mLogicalFile = new RandomAccessFile(mLogicalSourceFile, "rw");
		mChannel = mLogicalFile.getChannel();
		// The logical file starts empty on every construction and after each rotation.
		mChannel.truncate(0);

		// The header goes straight to the channel, not through the buffer, so it comes before
		// every buffered id record.
		LogFormats.writeHeader(mLogicalFormat.getHeader(), new DataOutputStream(Channels.newOutputStream(mChannel)));

		mBuffer = ByteBuffer.allocate(mBufferSize);
		// When the buffer is full, this callback writes out its bytes and returns the same buffer,
		// now cleared; the requested minimum size is not used.
		mOutput = new DefaultLogDataOutput(new ByteBufferDataOutput(mBuffer, theMinSize -> {
            try {
                this._flush();
            } catch (IOException e) {
                Throwables.propagate(e);
            }

            return mBuffer;
        }));
	}

	private void _flush() throws IOException {
		// FileChannel.lock blocks until it gets an exclusive lock on the whole file.
		FileLock aLock = mChannel.lock();
		try {
			mBuffer.flip();
			mChannel.write(mBuffer);
			mBuffer.clear();
			// force(false) syncs the file contents but not its metadata.
			mChannel.force(false);
		}
		finally {
			aLock.release();
		}
	}

	private String filename(String theName) {
		return theName + ".log";
	}

	protected File getLocation() {
		return mLocation;
	}

	@Override
	public synchronized TxLog append(TxLogRecord theRecord) throws IOException {
		Preconditions.checkState(!mIsClosed, "Cannot append to closed log!");

		// Join records are keyed by their resource transaction id; all other types use their own
		// transaction id.
		final long aTxId = theRecord.getType() == TxLogRecord.RecordType.Join ? theRecord.getResourceTxId() : theRecord.getTxId();

		mRecordsLog.append(theRecord);

		if ((theRecord.getType() == TxLogRecord.RecordType.Started || theRecord.getType() == TxLogRecord.RecordType.Done) && theRecord.getUUID().isPresent()) {
			// only write the tx id record to the logical log if, it has a uuid
			final UUID aTxUuid = theRecord.getUUID().get();
			mOutput.writeByte(2);
			// The index is read right after the append above, so it is the records log's last
			// index at that moment.
			TxIdRecord aRecord = new ImmutableTxIdRecord(aTxId, mRecordsLog.getLastIndex(), aTxUuid);

			mLogicalFormat.writeTo(aRecord, mOutput);

			mOutput.writeByte(3);
		}
		return this;
	}

	@Override
	public synchronized void flush() throws IOException {
		Preconditions.checkState(!mIsClosed, "Cannot flush a closed log!");

		this._flush();

		mRecordsLog.flush();

		// Rotation is checked only after the records log is flushed, and the flag is reset so that
		// each rotation is handled once.
		if (mRecordsLog.isRotated()) {
			mRecordsLog.resetRotated();

			FileLock aLock = mChannel.lock();
			try {
				// close the handles before the logical file is rotated
				Closer aCloser = Closer.create();
				aCloser.register(mChannel);
				aCloser.register(mLogicalFile);
				aCloser.close();

				// Rotation happens only after both handles are closed.
				Files2.rotate(mLogicalSourceFile);
				
				if (mRemoveOldLog) {
				    //Remove old log files here. 
				    List<File> aOldLogFiles = Files2.listFilesRecursively(mLocation, pathname -> {
                                                        // The pattern matches any name that contains ".log."
                                                        // anywhere under the directory, for example
                                                        // "records.log.1".
                                                        return pathname.getName().matches(".*\\.log\\..*");
                                                    });
				    
				    for (File aFile : aOldLogFiles) {
				        if (!aFile.delete()) {
				            throw new IOException("Could not delete " + aFile);
				        }
				    }
				}
				init();
			}
			finally {
				try {
					// The channel was closed above, so release can throw ClosedChannelException,
					// which is ignored.
					aLock.release();
				}
				catch (ClosedChannelException e) {
					// the lock's channel was already closed above
				}
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (!mIsClosed) {
			// The channel can be closed already after a rotation in flush, so buffered bytes are
			// written only while it is open.
			if (mChannel.isOpen()) {
				this._flush();
			}

			// The flag is set before closing, so a later close does nothing.
			mIsClosed = true;

			Closer aCloser = Closer.create();
			aCloser.register(mRecordsLog);

			if (mChannel.isOpen()) {
				aCloser.register(mChannel);
				aCloser.register(mLogicalFile);
			}

			aCloser.close();
		}
	}
}
