/*
 * Reads the ids from the logical log and replays each "<id>.log" file, in that order, into a
 * DiskStreamHandler. That handler writes the records that follow a chosen tx to a piped stream.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;

public final class DiskSequentialStreamReader extends BaseDiskSequentialTxReader implements TxLogReader<ByteSource> {

	public DiskSequentialStreamReader(File theLogsDir) {
		super(theLogsDir);
	}

	@Override
	public void read(ByteSource theInput, LogHandler theHandler) throws IOException {
		init(theInput);

		// theHandler must be a DiskStreamHandler, or this cast throws ClassCastException.
		DiskStreamHandler aHandler = (DiskStreamHandler) theHandler;

		// Registered with mCloser, the handler is closed (and with it its pipe output) whether the
		// loop ends normally or throws. It is registered last, so it closes first.
		mCloser.register(aHandler);

		PeekingDataInputStream aPeekingInput = (PeekingDataInputStream) mInput;
		try {

			while (aPeekingInput.peek() != -1) {
				TxIdRecord aRecord = mFormat.readFrom(mRealInput);

				final File aLogFile = new File(mLogsDir, aRecord.getId() + ".log");

				DiskTxLogs.read(aLogFile, aHandler);
			}
		}
		finally {
			mCloser.close();
		}
	}
}
