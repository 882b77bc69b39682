/*
 * Wraps a single indexed disk log that may rotate, re-initialising it and retrying an append once
 * when the log refuses it. The constructor initialises the log, so the index starts empty before
 * any append. Ranged reads by transaction id put the file header in front of the selected records.
 * Most other methods delegate directly, and the synchronized ones share this object's lock. Header
 * reads go through asInputStream, so rotation must be prohibited first or they throw
 * IllegalStateException.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * TxLog implementation consists of a single NavigableDiskTxLog for log saved in a rotated file
 */
public class SingleNavigableDiskTxLog implements NavigableDiskTxLog {
    /**
     * Shared with subclasses, which treat it as the first of their logs.
     */
    protected final DefaultNavigableDiskTxLog mNavigableDiskTxLog;

    public SingleNavigableDiskTxLog(DefaultNavigableDiskTxLog theTxLog) throws IOException {
        mNavigableDiskTxLog = theTxLog;
        mNavigableDiskTxLog.init();
    }

    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
        boolean didAppend = mNavigableDiskTxLog.append(theRecord);
        if (!didAppend) {
            // A refused append is taken to mean the file rotated. Clearing the flag and
            // re-initialising empties the offset index, so only records written after this point
            // are indexed.
            boolean didRotate = mNavigableDiskTxLog.checkAndResetIfRotated();
            // The assertion is checked only when assertions are enabled; otherwise the retry goes
            // ahead whatever the flag reported.
            assert didRotate : "DefaultNavigableDiskTxLog.append should return false only if rotation happened";
            mNavigableDiskTxLog.init();
            // The result of the retry is returned as is, without a second retry.
            return mNavigableDiskTxLog.append(theRecord);
        } else {
            return true;
        }
    }

    @Override
    public synchronized void prohibitRotationTemporarily() {
        mNavigableDiskTxLog.prohibitRotationTemporarily();
    }

    @Override
    public synchronized void allowRotation() {
        mNavigableDiskTxLog.allowRotation();
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return mNavigableDiskTxLog.getHeaderEndOffsetInFile();
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        return mNavigableDiskTxLog.getLastRecordEndOffsetInFile();
    }

    @Override
    public synchronized void flush() throws IOException {
        mNavigableDiskTxLog.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        mNavigableDiskTxLog.close();
    }

    @Nullable
    @Override
    public Long getRecordBeginOffsetInFile(UUID theTxId) {
        return mNavigableDiskTxLog.getRecordBeginOffsetInFile(theTxId);
    }

    @Nullable
    @Override
    public Long getRecordEndOffsetInFile(UUID theTxId) {
        return mNavigableDiskTxLog.getRecordEndOffsetInFile(theTxId);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mNavigableDiskTxLog.getInputStream();
    }

    @Override
    public InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
        // The header is opened before the records, so it has to be closed on every path that does
        // not hand it to the caller.
        InputStream aHeader = mNavigableDiskTxLog.asInputStream(0, getHeaderEndOffsetInFile());

        InputStream aInputStream;
        try {
            aInputStream = mNavigableDiskTxLog.getInputStream(theStartTxId, theEndTxId);
        } catch (IOException | RuntimeException e) {
            // Closing the header quietly keeps the original exception as the one that propagates.
            Closeables.closeQuietly(aHeader);
            throw e;
        }

        // Null when the start tx is not indexed in this file. The header stream is then closed.
        if (aInputStream == null) {
            Closeables.closeQuietly(aHeader);
            return null;
        } else {
            // Closing the returned stream also closes both parts.
            return new SequenceInputStream(aHeader, aInputStream);
        }
    }

    @Override
    public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
        return mNavigableDiskTxLog.getInputStream(theRecordBeginOffsetInFile, theEndTxId);
    }

    @Override
    public InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
        return mNavigableDiskTxLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
    }

    @Override
    public synchronized void init() throws IOException {
        mNavigableDiskTxLog.init();
    }

    @Override
    public synchronized boolean checkAndResetIfRotated() {
        return mNavigableDiskTxLog.checkAndResetIfRotated();
    }

    @Override
    public boolean hasStartedTxEvent(UUID txId) {
        return mNavigableDiskTxLog.hasStartedTxEvent(txId);
    }


}
