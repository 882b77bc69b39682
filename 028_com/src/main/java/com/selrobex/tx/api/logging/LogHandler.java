package com.selrobex.tx.api.logging;

/**
 * Interface for a class that can handle the recording of the actual record to the log
 *
 */
public interface LogHandler<T extends LogRecord> {

    /**
     * Returns a boolean; every handler built in TxLogs accepts the record and returns true.
     */
    public boolean handleRecord(T theRecord);
}
