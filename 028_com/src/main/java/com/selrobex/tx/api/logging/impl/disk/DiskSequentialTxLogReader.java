/*
 * Replays tx logs in creation order. It reads each id from the logical log and passes every record
 * of the matching "<id>.log" in the logs directory to the caller's handler. Records from all the
 * files go to the same handler, one file after another.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;

public final class DiskSequentialTxLogReader extends BaseDiskSequentialTxReader implements TxLogReader<ByteSource> {

	public DiskSequentialTxLogReader(File theLogsDir) {
		super(theLogsDir);
	}

	@Override
	public void read(ByteSource theInput, LogHandler theHandler) throws IOException {
		init(theInput);

		// The cast holds because init(ByteSource) wraps the stream in a PeekingDataInputStream.
		PeekingDataInputStream aPeekingInput = (PeekingDataInputStream) mInput;
		try {

			// Each pass reads one id. A logical log that holds only its header produces no
			// callbacks, and mCloser still closes the input if reading a tx file throws.
			while (aPeekingInput.peek() != -1) {
                TxIdRecord aRecord = mFormat.readFrom(mRealInput);

                final File aLogFile = new File(mLogsDir, aRecord.getId() + ".log");

                DiskTxLogs.read(aLogFile, theHandler);
            }
		}
		finally {
			mCloser.close();
		}
	}
}
