package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.impl.disk.DiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A TxLog implementation that provides methods for exposing
 * an underlying byte sequences and access to its portions
 * with accessing start and end offsets of records in the log file
 */
public interface NavigableDiskTxLog extends DiskTxLog {

    /**
     * Returns offset of begin of record with specified transaction id
     *
     * @param theTxId id of the transaction to search for
     * @return offset of begin of a record in log file
     */
    @Nullable
    Long getRecordBeginOffsetInFile(UUID theTxId);

    /**
     * Returns offset of end of transaction with specified transaction id
     *
     * @param theTxId id of the transaction to search for
     * @return offset of end of the transaction in log file, or null if the transaction is not done
     */
    @Nullable
    Long getRecordEndOffsetInFile(UUID theTxId);

    /**
     * Returns an input stream to get log records from specified transaction including
     * records this record affected or all records up to now if not tx end specified.
     *
     *
     * @param theStartTxId - the begin transaction
     * @return a stream with log records
     * @throws java.io.IOException if can not get a stream for startTxId or endTxId
     */
    default InputStream getInputStream(UUID theStartTxId) throws IOException {
        // A null end tx means reading to the last record written.
        return getInputStream(theStartTxId, null);
    }

    /**
     * Returns an input stream to get log records from specified transactions,
     *
     * @param theStartTxId - the begin transaction
     * @param theEndTxId - the end transaction
     * @return a stream with log records
     * @throws java.io.IOException if can not get a stream for startTxId or endTxId
     */
    InputStream getInputStream(UUID theStartTxId, @Nullable UUID theEndTxId) throws IOException ;

    /**
     * Returns an input stream to get log records from specified transactions,
     *
     * @param theRecordBeginOffsetInFile - begin offset of the records to read
     * @param theEndTxId - the end transaction
     * @return a stream with log records
     * @throws java.io.IOException if can not get a stream for startTxId or endTxId
     */
    InputStream getInputStream(Long theRecordBeginOffsetInFile, @Nullable UUID theEndTxId) throws IOException ;

    /**
     * Renew the transaction log (create an empty file and set write position)
     * @throws java.io.IOException
     */
    void init() throws IOException ;

    /**
     * Check if the underlying file version has been changed since previous case
     * @return true if version was changed
     */
    boolean checkAndResetIfRotated();

    /**
     * Returns whether a Started record has been logged for the given transaction
     */
    boolean hasStartedTxEvent(UUID txId);
}
