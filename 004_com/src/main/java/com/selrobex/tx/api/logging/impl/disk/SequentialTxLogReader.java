/*
 * Reads framed id records from a byte source and hands each one to a handler. Each record must
 * start with byte 2 and end with byte 3, and mFormat decodes the part between them. A false return
 * from the handler stops the loop. mCloser is closed in every case.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;

public class SequentialTxLogReader extends BaseDiskSequentialTxReader implements TxLogReader<ByteSource, LogHandler<TxIdRecord>> {

	SequentialTxLogReader(File theLogsDir) {
		super(theLogsDir);
	}

	@Override
	public void read(ByteSource theInput, LogHandler<TxIdRecord> theHandler) throws IOException {
		init(theInput);

		int aByte;
		boolean aContinueProcessing = true;
		try {
			// Reaching -1 at a record boundary ends the loop normally.
			while (aContinueProcessing && (aByte = mInput.read()) != -1) {
				if (aByte != 2) {
					throw new IOException("Malformed start of record, 2 was expected, but was: " + aByte);
				}

				TxIdRecord aRecord = mFormat.readFrom(mInput);

				aContinueProcessing = theHandler.handleRecord(aRecord);

				// The end marker is still checked even when the handler has asked to stop.
				aByte = mInput.read();

				if (aByte != 3) {
					throw new IOException("Malformed end of record, 3 was expected, but was: " + aByte);
				}
			}
		}
		finally {
			mCloser.close();
		}
	}
}
