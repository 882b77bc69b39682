package com.selrobex.tx.api.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * <p>
 * Interface for logging information about transactions.
 * </p>
 *
 */
public interface TxLog extends Closeable, Flushable {

    /**
     * Append the passed record to the conclusion of the log stream.
     *
     * @param theData the record to be stored
     * @return this log
     */
    public TxLog append(TxLogRecord theData) throws IOException;

    /**
     * Both flush and close keep IOException, unlike Log.close, so write failures reach the caller.
     */
    void flush() throws IOException;

    /**
     * Close the associated log.
     */
    void close() throws IOException;
}
