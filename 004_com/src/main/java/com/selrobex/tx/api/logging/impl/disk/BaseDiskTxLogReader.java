/*
 * Drives the reading of a disk transaction log once init has set the format and inputs. _read
 * scans single bytes and skips 0s; a 2 starts a record, which mFormat decodes from mRealInput and
 * passes to the handler. Each record must be followed by byte 3. Reading stops at end of stream or
 * after an Incomplete record, and the closer is closed in every case.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.TxLogReader;

import java.io.IOException;

/**
 * Base for the disk transaction log reader implementations
 *
 */
abstract class BaseDiskTxLogReader<T, H extends LogHandler<TxLogRecord>> extends AbstractDiskTxReader<TxLogRecord> implements TxLogReader<T, H> {

    protected void _read(final LogHandler<TxLogRecord> theHandler) throws IOException {
        try {
            int aByte;

            while ((aByte = readNext()) != -1) {

                if (aByte == 2) { // new record

                    TxLogRecord aRecord = mFormat.readFrom(mRealInput);

                    theHandler.handleRecord(aRecord);

                    // An Incomplete record ends reading without checking for the end marker.
                    if (aRecord.getType() == TxLogRecord.RecordType.Incomplete) {
                        return;
                    }

                    int aMarkerByte = readNext();

                    // 3 marks the end of a record
                    if (aMarkerByte != 3) {
                        throw new IOException("Malformed end of record, 3 was expected, but was: " + aMarkerByte);
                    }
                } else if (aByte != 0) {
                    throw new IOException("Malformed start of record, 2 or 0 was expected, but was: " + aByte);
                }
            }
        }
        finally {
            mCloser.close();
        }
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream.
     */
    protected int readNext() throws IOException {
        return mInput.read();
    }
}
