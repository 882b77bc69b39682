/*
 * Reads a transaction log from a ByteSource: init opens the stream and reads the header, then
 * _read passes each record to the handler and closes everything.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.io.ByteSource;

import java.io.IOException;

public class DiskByteSourceTxLogReader extends BaseDiskTxLogReader<ByteSource, LogHandler<TxLogRecord>> {

    public void read(ByteSource theInput, final LogHandler<TxLogRecord> theHandler) throws IOException {
        init(theInput);

        _read(theHandler);
    }
}
