/*
 * Reads framed TxLogRecords from a single log, hands each one to a LogHandler, and closes the
 * inputs at the end or on failure. Each record is framed as a 2 byte, the encoded record, then a 3
 * byte.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.TxLogReader;

import java.io.IOException;

/**
 * Base class for reading tx logs from disk
 */
abstract class BaseDiskTxLogReader<T> extends AbstractDiskTxReader<TxLogRecord> implements TxLogReader<T> {

	/**
	 * Example: the input 0 0 2 <record> 3 skips two zeros, reads and passes one record, checks the
	 * 3, then reads -1 and returns. Any other start byte throws.
	 */
	protected void _read(LogHandler theHandler) throws IOException {
		try {
			int aByte;
			while ((aByte = mInput.read()) != -1) {
				if (aByte != 2) {
					if (aByte == 0) {
						// zero bytes between records are skipped
						continue;
					}

					throw new IOException("Malformed start of record, 2 or 0 was expected, but was: " + aByte);
				}

				final TxLogRecord aRecord = mFormat.readFrom(mRealInput);
				theHandler.handleRecord(aRecord);

				// An Incomplete record stops reading before its closing 3 is checked.
				if (aRecord.getType() == TxLogRecord.RecordType.Incomplete) {
					// no point in continuing
					return;
				}

				final byte aMarkerByte = mInput.readByte();
				if (aMarkerByte != 3) {
					throw new IOException("Malformed end of record, 3 was expected, but was: " + aMarkerByte);
				}
			}
		}
		finally {
			mCloser.close();
		}
	}
}
