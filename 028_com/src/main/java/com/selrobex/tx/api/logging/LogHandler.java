package com.selrobex.tx.api.logging;

/**
 * Interface for a class that can handle the recording of the actual record to the log
 *
 */
public interface LogHandler {

    /**
     * Handle one record read from or written to the log.
     */
    public void handleRecord(TxLogRecord theRecord);
}
