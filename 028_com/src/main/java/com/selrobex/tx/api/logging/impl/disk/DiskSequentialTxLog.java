/*
 * Writes each transaction's records to its own "<txId>.log" file in a directory and appends each
 * new tx id to a shared "logical.log", so readers can replay the tx files in creation order. Open
 * transactions stay in a root map and a branch map until a Done record (root) or a Commit or
 * Rollback record (branch) closes their file. The logical log is written through an in-memory
 * buffer. That buffer goes to the FileChannel under a file lock when it is full, on flush and on
 * close. flush may also rotate the logical log through the FileRotationStrategy, but only while no
 * transaction is open. append, flush and close are synchronized on the instance.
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
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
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
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiskSequentialTxLog implements TxLog {

	/**
     * All of the currently open, root transactions
     */
	private final Map<Long, DiskTxLog> mOngoingRootTxs = Maps.newConcurrentMap();

	/**
	 * All of the currently open, branch (slave) transactions
	 */
	private final Map<Long, DiskTxLog> mOngoingBranchTxs = Maps.newConcurrentMap();

	private final File mLocation;

	private final SequentialIdFormat mLogicalFormat;

	private final FileRotationStrategy mRotationStrategy;

	/**
	 * Set only by close. Once it is set, append and flush throw IllegalStateException.
	 */
	private boolean mIsClosed = false;

	/**
	 * The buffered view over mBuffer. Every write to the logical log after its header goes through
	 * it.
	 */
	private DataOutput mOutput;

	private ByteBuffer mBuffer;

	private FileChannel mChannel;

	private RandomAccessFile mLogicalFile;
	private final File mLogicalSourceFile;

	/**
	 * Capacity in bytes of mBuffer. The same value is given to the builder of each tx file.
	 */
	private final int mBufferSize;

	/**
	 * The builder for tx logs inside this logical log
	 */
	private final DiskTxLogBuilder mDiskTxLogBuilder;

	public DiskSequentialTxLog(File theLocation, int theBufferSize, SequentialIdFormat theSequentialFormat, LogFormat theRecordFormat, FileRotationStrategy theRotationStrategy) throws IOException {
		if (!theLocation.isDirectory()) {
			throw new AssertionError(theLocation.getAbsolutePath() + " must be a directory!");
		}

		mLocation = theLocation;
		mBufferSize = theBufferSize;
		mLogicalFormat = theSequentialFormat;
		mRotationStrategy = theRotationStrategy;

		// Resolves to "logical.log" inside the directory.
		mLogicalSourceFile = new File(theLocation, filename("logical"));

		mDiskTxLogBuilder = TxLogs.buildDiskLog()
		                          .bufferSize(mBufferSize)
		                          .format(theRecordFormat);

		// Passing false keeps an existing logical log and appends to it.
		init(false);
	}

	private void init(boolean theIsTruncate) throws IOException {
		// The "rw" mode creates the file if it is missing.
		mLogicalFile = new RandomAccessFile(mLogicalSourceFile, "rw");
		mChannel = mLogicalFile.getChannel();

		if (theIsTruncate) {
			mChannel.truncate(0);
		}

		// A new, empty or truncated file gets its header written straight to the channel,
		// bypassing the buffer. An existing file is positioned at its end, so new ids follow the
		// old ones.
		if (theIsTruncate || mLogicalFile.length() == 0) {
			LogFormats.writeHeader(mLogicalFormat.getHeader(), new DataOutputStream(Channels.newOutputStream(mChannel)));
		}
		else {
			mChannel.position(mLogicalFile.length());
		}

		// A new buffer is allocated on every init, including after a rotation. flush has already
		// emptied the old one, so no buffered id is dropped.
		mBuffer = ByteBuffer.allocate(mBufferSize);

		// when the buffer is full, it is flushed to disk and reused
		mOutput = new DefaultLogDataOutput(new ByteBufferDataOutput(mBuffer, new Function<Integer, ByteBuffer>() {
			@Override
			public ByteBuffer apply(Integer input) {
				try {
					_flush();
				}
				catch (IOException e) {
					// propagate wraps the IOException in an unchecked exception and throws it, so
					// a failed flush aborts the write in progress instead of returning the buffer.
					Throwables.propagate(e);
				}
				return mBuffer;
			}
		}));
	}

	/**
	 * Lock the log and flush the in-memory buffer to disk.
	 *
	 * @throws IOException
	 */
	private void _flush() throws IOException {
		// Holds an exclusive lock on the whole logical file during the write. flip limits the
		// write to the bytes added since the last clear, and force(false) syncs the content but
		// not the metadata.
		final FileLock aLock = mChannel.lock();

		try {
			mBuffer.flip();

			mChannel.write(mBuffer);

			mBuffer.clear();
			mChannel.force(false);
		} finally {
			aLock.release();
		}
	}

	private String filename(long theTxId) {
		return filename(String.valueOf(theTxId));
	}

	private String filename(String theName) {
		return theName + ".log";
	}

	/**
	 * Creates the tx file and records its id in the logical log. If a file for that id already
	 * exists, it throws AssertionError.
	 */
	private DiskTxLog newTx(Map<Long, DiskTxLog> theTxs, long theTxId) throws IOException {
		final File aLogFile = new File(mLocation, filename(theTxId));
		if (aLogFile.exists()) {
			// this should be a new file, something wrong
			throw new AssertionError();
		}

		DiskTxLog aLog = mDiskTxLogBuilder.build(aLogFile.toPath());

		// put first, so we don't clobber. Using a concurrent map should allow someone to see it
		theTxs.put(theTxId, aLog);

		// The id is only buffered here and reaches logical.log on the next overflow, flush or
		// close. The readers find tx files only through these ids.
		mLogicalFormat.writeTo(new ImmutableTxIdRecord(theTxId), mOutput);

		return aLog;
	}

	protected File getLocation() {
		return mLocation;
	}

	/**
	 * The record types that end a branch tx; Done plays that role for a root tx.
	 */
	private static final EnumSet<TxLogRecord.RecordType> BRANCH_TERMINATED = EnumSet.of(TxLogRecord.RecordType.Rollback, TxLogRecord.RecordType.Commit);

	/**
	 * True only while the last append left no transaction open. append clears it first, so an
	 * append that fails partway leaves rotation blocked.
	 */
	private AtomicBoolean mCanRotate = new AtomicBoolean(false);

	@Override
	public synchronized boolean append(TxLogRecord theRecord) throws IOException {
		Preconditions.checkState(!mIsClosed, "Cannot append to closed log!");

		mCanRotate.set(false);

		// A Join is keyed by its resource tx id; every other record is keyed by its tx id.
		long aTxId = theRecord.getType() == TxLogRecord.RecordType.Join ? theRecord.getResourceTxId() : theRecord.getTxId();

		DiskTxLog aLog;

		boolean aIsBranch = true;
		// The branch map is checked first. A miss there sets aIsBranch to false even when the
		// record then opens a new branch, so a Join never closes the branch it creates.
		if (mOngoingBranchTxs.get(aTxId) != null) {
			aLog = mOngoingBranchTxs.get(aTxId);
		}
		else {
			aIsBranch = false;
			aLog = mOngoingRootTxs.get(aTxId);
		}

		// Example: a Join with resource tx id 7 creates "7.log", maps it under 7 as a branch and
		// logs id 7. A later Commit with tx id 7 finds it in the branch map and closes it.
		if (aLog == null) {
			if (theRecord.getType() == TxLogRecord.RecordType.Join) {
				// a new branch tx
				aLog = newTx(mOngoingBranchTxs, theRecord.getResourceTxId());
			}
			else {
				// a new, root tx
				aLog = newTx(mOngoingRootTxs, aTxId);
			}
		}

		aLog.append(theRecord);

		// Remove branch transactions, commits and rollbacks terminate a branch
		if (aIsBranch && BRANCH_TERMINATED.contains(theRecord.getType())) {
			aLog.close();
			mOngoingBranchTxs.remove(aTxId);
		}
		// Remove root transactions, "DONE" is the last message for a transaction
		// done will only happen for a root transaction by definition
		else if (theRecord.getType() == TxLogRecord.RecordType.Done) {
			aLog.close();
			mOngoingRootTxs.remove(aTxId);
		}

		// Rotation is allowed again only when both maps are empty after this record.
		if (mOngoingRootTxs.isEmpty() && mOngoingBranchTxs.isEmpty()) {
			mCanRotate.set(true);
		}

		return true;
	}

	@Override
	public synchronized void flush() throws IOException {
		Preconditions.checkState(!mIsClosed, "Cannot flush a closed log!");

		// The strategy is asked before _flush writes the buffered ids, so it judges the file as it
		// was before this flush.
		boolean aNeedsRotation = mRotationStrategy.needsRotation(mLogicalSourceFile);

		_flush();

		// need to flush all the children, since we could be waiting for a commit message
		for (DiskTxLog aLog : Iterables.concat(mOngoingRootTxs.values(), mOngoingBranchTxs.values())) {
			aLog.flush();
		}

		// Lock the logical file again so the rotation check and the rotation happen under the
		// lock.
		final FileLock aLock = mChannel.lock();
		try {
			if (aNeedsRotation && mCanRotate.get()) {
				// only rotate when no transactions are in progress

				final Closer aCloser = Closer.create();
				// The channel and the file are closed before Files2.rotate is given the file.
				aCloser.register(mChannel);
				aCloser.register(mLogicalFile);
				aCloser.close();

				Files2.rotate(mLogicalSourceFile);

				// init(true) reopens logical.log, truncates it and writes a fresh header.
				init(true);
			}
		} finally {
			// After a rotation the lock belongs to the old, closed channel, so release throws
			// ClosedChannelException, which is ignored.
			try {
				aLock.release();
			} catch (ClosedChannelException e) { }
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (!mIsClosed) {
			// Buffered ids are written out before anything is closed or the flag is set.
			_flush();

			mIsClosed = true;

			Closer aC = Closer.create();

			// The open tx files are closed together with the channel through one Closer. Every
			// close is attempted even if one fails, and the first failure is rethrown.
			for (DiskTxLog aTx : Iterables.concat(mOngoingRootTxs.values(), mOngoingBranchTxs.values())) {
              aC.register(aTx);
            }

			mOngoingBranchTxs.clear();
			mOngoingRootTxs.clear();

			if (mChannel.isOpen()) {
				aC.register(mChannel);
				aC.register(mLogicalFile);
			}

			aC.close();
        }
	}

	/**
	 * A minimal TxIdRecord that carries one id for the logical log format to write.
	 */
	private static class ImmutableTxIdRecord implements TxIdRecord {

		private final long mId;

		private ImmutableTxIdRecord(long theId) {
			mId = theId;
		}

		@Override
		public long getId() {
			return mId;
		}
	}
}
