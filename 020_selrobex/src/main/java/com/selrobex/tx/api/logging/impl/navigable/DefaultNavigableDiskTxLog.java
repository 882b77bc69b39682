/*
 * Wraps a SimpleDiskTxLog and indexes, by transaction UUID, the byte range its records occupy in
 * the current file, along with the type of the latest record and whether the first one was
 * Started. The index is updated on each append and cleared by init, so it describes only the file
 * written since the last init. Ranged reads turn transaction ids into offsets through this index
 * and then read the bytes through asInputStream. asInputStream refuses to read unless
 * prohibitRotationTemporarily has been called first.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.SimpleDiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Implementation of NavigableDiskTxLog, which works over a bytes sequences and log files
 */
public final class DefaultNavigableDiskTxLog implements NavigableDiskTxLog {
    private final SimpleDiskTxLog mDiskTxLog;
    /**
     * Set and cleared alongside the disk log's own prohibition; asInputStream checks it before
     * reading.
     */
    private boolean mRotationTemporarilyProhibited;

    private final Map<UUID, RecordOffsetsInLogFile> recordOffsets = new HashMap<>();

    public DefaultNavigableDiskTxLog(SimpleDiskTxLog theDiskTxLog) {
        mDiskTxLog = theDiskTxLog;
    }

    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
        // The end of the previous record is taken before writing, because that is where the new
        // record begins.
        long aLastOffset = mDiskTxLog.getLastRecordEndOffsetInFile();
        // A refused append leaves the index unchanged, so the caller can re-initialise the log and
        // retry.
        if (!mDiskTxLog.append(theRecord)) {
            // this can happen if mDiskTxLog.append was called on a rotated log
            return false;
        }

        // Records without a transaction id are still written but are never indexed, so reads by
        // transaction id cannot find them.
        if (!theRecord.getUUID().isPresent()) {
            // only if record has a transaction id it can be processed
            return true;
        }

        long aEndOffset = mDiskTxLog.getLastRecordEndOffsetInFile();
        // The first record of a transaction fixes its begin offset and hasStarted, and later
        // records only move the end offset and type. For example, a Started record at 100 to 140
        // and then a Done record at 300 to 330 give begin 100, end 330, type Done and hasStarted
        // true.
        recordOffsets.compute(theRecord.getUUID().get(), (k, oldRecord) ->
                oldRecord == null ?
                        new RecordOffsetsInLogFile(aLastOffset, aEndOffset, theRecord.getType(), theRecord.getType().equals(TxLogRecord.RecordType.Started)) :
                        new RecordOffsetsInLogFile(oldRecord.beginOffset, aEndOffset, theRecord.getType(), oldRecord.hasStarted));
        return true;
    }

    @Override
    @Nullable
    public synchronized Long getRecordBeginOffsetInFile(UUID theTxId) {
        RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(theTxId);
        return recordOffsetsInLogFile != null ? recordOffsetsInLogFile.beginOffset : null;
    }

    @Override
    @Nullable
    public synchronized Long getRecordEndOffsetInFile(UUID theTxId) {
        RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(theTxId);
        // The end offset is reported only when the latest record seen for the transaction is Done,
        // so callers treat an unfinished transaction as running to the end of the file.
        if (recordOffsetsInLogFile != null && recordOffsetsInLogFile.type.equals(TxLogRecord.RecordType.Done)) {
            return recordOffsetsInLogFile.endOffset;
        } else {
            return null;
        }
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return mDiskTxLog.getHeaderEndOffsetInFile();
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        return mDiskTxLog.getLastRecordEndOffsetInFile();
    }

    @Override
    public synchronized void prohibitRotationTemporarily() {
        mRotationTemporarilyProhibited = true;
        mDiskTxLog.prohibitRotationTemporarily();
    }

    @Override
    public synchronized void allowRotation() {
        mRotationTemporarilyProhibited = false;
        mDiskTxLog.allowRotation();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Reads the whole file from offset 0, header included, straight from the disk log, so the
        // prohibition check in asInputStream is not applied here.
        return mDiskTxLog.asInputStream(0, getLastRecordEndOffsetInFile());
    }

    @Override
    public InputStream asInputStream(long beginOffsetInFile, long endOffsetInFile) throws IOException {
        if (!mRotationTemporarilyProhibited) {
            throw new IllegalStateException("Rotation should be prohibited when the log data is read");
        }
        return mDiskTxLog.asInputStream(beginOffsetInFile, endOffsetInFile);
    }

    @Override
    public synchronized void flush() throws IOException {
        mDiskTxLog.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        mDiskTxLog.close();
    }

    @Override
    public InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
        Long aBeginRotated = getRecordBeginOffsetInFile(theStartTxId);
        return getInputStream(aBeginRotated, theEndTxId);
    }

    @Override
    public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
        // Null means the start transaction is not indexed in this file; callers use that to detect
        // which log holds it.
        if (theRecordBeginOffsetInFile == null) {
            return null;
        }

        long startOffset = theRecordBeginOffsetInFile;

        // if BT end is above the offset recorded while BT start, use BT end instead
        Long endTxBeginOffset = getRecordBeginOffsetInFile(theEndTxId);
        // For example, with a start offset of 200 and an end transaction whose first record began
        // at 120, reading starts at 120.
        if (endTxBeginOffset != null && endTxBeginOffset < theRecordBeginOffsetInFile) {
            startOffset = endTxBeginOffset;
        }

        // A null end id finds no entry, since HashMap lookups with a null key return null, so the
        // read then runs to the last record.
        Long endTxEndOffset = getRecordEndOffsetInFile(theEndTxId);
        if (endTxEndOffset == null) {
            endTxEndOffset = getLastRecordEndOffsetInFile();
        }

        return asInputStream(startOffset, endTxEndOffset);
    }

    @Override
    public synchronized void init() throws IOException {
        // The index is cleared before the disk log is renewed, so offsets from an earlier file are
        // never reported against the new one.
        recordOffsets.clear();
        mDiskTxLog.init();
    }

    @Override
    public boolean checkAndResetIfRotated() {
        return mDiskTxLog.checkAndResetIfRotated();
    }

    /**
     * Immutable index entry for one transaction, replaced as a whole each time append sees another
     * record for it.
     */
    public static final class RecordOffsetsInLogFile {
        final boolean hasStarted;
        final TxLogRecord.RecordType type;
        final long beginOffset;
        final long endOffset;


        RecordOffsetsInLogFile(long beginOffset, long endOffset, TxLogRecord.RecordType recordType, boolean hasStarted) {
            this.beginOffset = beginOffset;
            this.endOffset = endOffset;
            this.type = recordType;
            this.hasStarted = hasStarted;
        }
    }

    @Override
    public synchronized boolean hasStartedTxEvent(UUID txId) {
        RecordOffsetsInLogFile offset = recordOffsets.get(txId);
        if (offset != null) {
            // Reports whether the first record indexed for this transaction since the last init
            // was Started, not whether a Started record appeared later.
            return offset.hasStarted;
        } else {
            return false;
        }
    }
}
