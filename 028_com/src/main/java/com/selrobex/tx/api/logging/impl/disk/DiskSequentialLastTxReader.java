/*
 * Reads the tx ids from a logical log in order and opens each id's "<id>.log" file in the logs
 * directory. Every record from every file goes into one shared LastTxHandler. That handler keeps
 * each Started tx in start order and marks it when its Complete arrives. getLastTx, called after
 * read, returns the id of the latest-started tx that completed, or 0 if none did.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

final class DiskSequentialLastTxReader extends BaseDiskSequentialTxReader implements TxLogReader<ByteSource> {

	private final LastTxHandler mLastTxHandler = new LastTxHandler();

	public DiskSequentialLastTxReader(File theLogsDir) {
		super(theLogsDir);
	}

	/**
	 * The result only has meaning after read. The handler is a field and its list is never
	 * cleared, so state from every call to read adds up.
	 */
	long getLastTx() {
		return mLastTxHandler.getLastTxId();
	}

	@Override
	public void read(ByteSource theInput, LogHandler theHandler) throws IOException {
		init(theInput);

		// The cast holds because init(ByteSource) wraps the stream in a PeekingDataInputStream.
		PeekingDataInputStream aPeekingInput = (PeekingDataInputStream) mInput;
		try {

			// peek returns -1 only at the end of the data, so each pass reads exactly one id
			// without consuming a byte early.
			while (aPeekingInput.peek() != -1) {
				// all the logs are not complete, so just read all the tx ids and find the last entry
				TxIdRecord aRecord = mFormat.readFrom(mRealInput);

				final File aLogFile = new File(mLogsDir, aRecord.getId() + ".log");

				DiskTxLogs.read(aLogFile, mLastTxHandler);
			}
		}
		finally {
			mCloser.close();
		}
	}

	private static final class LastTxHandler implements LogHandler {

		/**
		 * Holds one entry per Started record, oldest first. mLastSeen is always the newest entry.
		 */
		private List<RecordAndState> mRecords = Lists.newArrayList();
		private RecordAndState mLastSeen = null;

		@Override
		public void handleRecord(TxLogRecord theRecord) {
			if (theRecord.getType() == TxLogRecord.RecordType.Started) {
				mLastSeen = new RecordAndState(theRecord.getTxId());
				mRecords.add(mLastSeen);
			}

			if (theRecord.getType() == TxLogRecord.RecordType.Complete) {
				// A Complete for the newest Started tx is marked directly; any other is searched
				// for backward from the newest entry. Example: Started 5, Started 6, Complete 5
				// scans back past 6 and marks 5. A Complete for an id never started throws
				// IllegalStateException.
				if (theRecord.getTxId() != mLastSeen.mTxId) {
					// need to find which one this complete goes to
					ListIterator<RecordAndState> aIter = mRecords.listIterator(mRecords.size());
					boolean aIsFound = false;

					while (aIter.hasPrevious()) {
						RecordAndState aRecord = aIter.previous();

						if (aRecord.mTxId == theRecord.getTxId()) {
							aRecord.mIsComplete = true;
							aIsFound = true;
							break;
						}
					}

					if (!aIsFound) {
						throw new IllegalStateException("could not find tx id: " + theRecord.getTxId() + " in log!");
					}
				}
				else {
					mLastSeen.mIsComplete = true;
				}
			}
		}

		/**
		 * Example: if 5 is complete and 6 is not, the scan starts at 6 and returns 5. An empty
		 * list, or one with no complete entry, returns 0.
		 */
		long getLastTxId() {
			ListIterator<RecordAndState> aIter = mRecords.listIterator(mRecords.size());
			long aLastTx = 0L;

			while (aIter.hasPrevious()) {
				final RecordAndState aRecord = aIter.previous();

				if (aRecord.mIsComplete) {
					aLastTx = aRecord.mTxId;
					break;
				}
			}

			return aLastTx;
		}
	}

	private static class RecordAndState {

		private final long mTxId;
		private boolean mIsComplete = false;

		private RecordAndState(long theTxId) {
			mTxId = theTxId;
		}
	}
}
