package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogDataOutput;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.google.common.base.Throwables;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a handler that will stream records to an output stream without writing intermediate data to disk like other file-based
 * TxLog implementations
 */
public class DiskStreamHandler implements LogHandler, Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiskStreamHandler.class);

	private final TxLog mLog;

	private final UUID mTxUuid;

	private  boolean mSeenLastTx = false;
	private  boolean mIsProcessRecords = false;

	/**
	 * theTxId must parse as a UUID, or IllegalArgumentException is thrown. Output is piped into
	 * theInputStream. A piped writer blocks while the pipe's buffer is full, so the stream should
	 * be drained on another thread.
	 */
	public DiskStreamHandler(PipedInputStream theInputStream, String theTxId) throws IOException {
		mTxUuid = UUID.fromString(theTxId);
		mLog = new StreamingLog(DefaultLogFormat.V1,
                                new DataOutputStream(new PipedOutputStream(theInputStream)));

	}

	@Override
	public void handleRecord(TxLogRecord theRecord) {
		// NOTE: this assumes that we are getting records in the same order that they were appended to the log
		try {

			// Streaming starts at the first Started record after the target tx is seen. For
			// example, with records of A (the target), then Started B, B and everything after it
			// are forwarded. If the target never appears, nothing is forwarded.
			if (mSeenLastTx && theRecord.getType() == TxLogRecord.RecordType.Started) {
				// this started after we saw our the last tx we were looking for, so we should begin streaming the tx data
				mIsProcessRecords = true;
			}

			if (mIsProcessRecords) {
				// we can process records
				mLog.append(theRecord);
			}

			// mark that the tx we were looking for has been seen
			if (theRecord.getUUID().isPresent() && theRecord.getUUID().get().equals(mTxUuid)) {
				mSeenLastTx = true;
				// we may not always be ready to process records. if we see a record with this txid, soon after we
				// should get to a record of type Started
			}


		}
		catch (IOException e) {
			LOGGER.warn("error while streaming transaction log", e);

			Throwables.propagate(e);
		}
	}

	@Override
	public void close() throws IOException {
		mLog.close();
	}

	private static class StreamingLog implements TxLog {

		private final LogFormat mLogFormat;

		private final DataOutput mOut;
		private final DataOutputStream mOutStream;

		private boolean mIsWroteHeader = false;
		private StreamingLog(LogFormat theLogFormat, DataOutputStream theOut) {
			mLogFormat = theLogFormat;
			mOut = new DefaultLogDataOutput(theOut);
			mOutStream = theOut;
		}

		@Override
		public boolean append(TxLogRecord theRecord) throws IOException {
			// The header is written with the first record, so if no record is streamed the output
			// stays empty.
			if (!mIsWroteHeader) {
				LogFormats.writeHeader(mLogFormat.getHeader(), mOut);
				mIsWroteHeader = true;
			}

			// Uses the same 2 … 3 framing that BaseDiskTxLogReader expects.
			mOut.writeByte(2);
			mLogFormat.writeTo(theRecord, mOut);
			mOut.writeByte(3);

			return true;
		}

		@Override
		public void flush() throws IOException {
			mOutStream.flush();
		}

		@Override
		public void close() throws IOException {
			flush();

			// Closing the piped output ends the stream for whoever reads theInputStream.
			mOutStream.close();
		}
	}
}
