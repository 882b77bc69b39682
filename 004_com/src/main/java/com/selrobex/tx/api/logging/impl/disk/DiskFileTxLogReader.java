/*
 * Reads a transaction log file from its first record: init(File) reads the header with no skip
 * offset, then _read hands each record to the handler.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.File;
import java.io.IOException;

public final class DiskFileTxLogReader extends BaseDiskTxLogReader<File, LogHandler<TxLogRecord>> {

    public void read(File theInput, final LogHandler<TxLogRecord> theHandler) throws IOException {

        init(theInput);

        _read(theHandler);
    }
}
