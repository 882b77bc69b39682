package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;

import java.io.IOException;

/**
 * <p>Reads an in memory log</p>
 *
 */
public final class MemTxLogReader implements TxLogReader<ByteSource> {

    /**
     * the log
     */
    private final MemTxLog mLog;

    /**
     * Create a new log reader
     *
     * @param theLog the log
     */
    public MemTxLogReader(MemTxLog theLog) {
        mLog = theLog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void read(ByteSource theSource, LogHandler theHandler) throws IOException {
        // The source argument is ignored. Records come from the wrapped log in append order, and
        // an exception from the handler stops the read.
        for (TxLogRecord aLogRecord : mLog) {
            theHandler.handleRecord(aLogRecord);
        }
    }
}
