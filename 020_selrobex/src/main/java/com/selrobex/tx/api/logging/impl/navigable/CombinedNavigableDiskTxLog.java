/*
 * Writes transaction records to whichever of two disk logs is current and, when that log rotates,
 * switches to the other one and re-initialises it. The log that was just left keeps the previous
 * generation of records and its offset index. The inherited field holds the first log and
 * mSecondTransactionLog holds the second, while mCurrentLog and mNextLog always point at opposite
 * ones. Reads stitch the two logs together, with the older log's records first, then the current
 * log's, behind a single header. Reads that go through asInputStream throw unless rotation is
 * prohibited on the log being read, and prohibitRotationTemporarily sets that on both logs.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TxLog implementation consisting of two NavigableDiskTxLog loggers. Used when content of the logger may be source of two areas at the same time:
 * uncommitted records from active rotating logger and committed records from the second transactional log area.
 */
public final class CombinedNavigableDiskTxLog extends SingleNavigableDiskTxLog {
    private static final Logger LOGGER = LoggerFactory.getLogger(CombinedNavigableDiskTxLog.class);

    /**
     * The log that receives appends and answers the offset queries; it starts as the first log.
     */
    private NavigableDiskTxLog mCurrentLog;
    /**
     * The log left at the previous switch, holding the older records; it starts as the second log,
     * which the constructor does not initialise.
     */
    private NavigableDiskTxLog mNextLog;
    private final NavigableDiskTxLog mSecondTransactionLog;
    /**
     * Counts calls to switchLoggers; being atomic lets getRotatedCount read it without taking the
     * lock.
     */
    private final AtomicInteger mRotatedCount = new AtomicInteger(0);

    public CombinedNavigableDiskTxLog(DefaultNavigableDiskTxLog theFirstTxLog, DefaultNavigableDiskTxLog theSecondTxLog) throws IOException {
        super(theFirstTxLog);
        mCurrentLog = theFirstTxLog;
        mNextLog = theSecondTxLog;
        mSecondTransactionLog = theSecondTxLog;
    }

    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
        boolean didAppend = mCurrentLog.append(theRecord);
        if (!didAppend) {
            // The log being switched to has its rotation flag checked and cleared and is
            // re-initialised, which empties its offset index, before the record is retried on it.
            // The previous log is untouched, so its records stay readable as mNextLog.
            switchLoggers();
            mCurrentLog.checkAndResetIfRotated();
            mCurrentLog.init();
            return mCurrentLog.append(theRecord);
        } else {
            assert didAppend : "SimpleDiskTxLog.append should return true if no rotation happened";
            return true;
        }
    }

    @Override
    public synchronized void prohibitRotationTemporarily() {
        // The superclass only covers the first log, so the second one is prohibited explicitly as
        // well.
        super.prohibitRotationTemporarily();
        mSecondTransactionLog.prohibitRotationTemporarily();
    }

    @Override
    public synchronized void allowRotation() {
        super.allowRotation();
        mSecondTransactionLog.allowRotation();
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        // Offset queries are answered by the current log only; offsets in the other log refer to a
        // different file.
        return mCurrentLog.getLastRecordEndOffsetInFile();
    }

    @Override
    public Long getRecordBeginOffsetInFile(UUID theTxId) {
        return mCurrentLog.getRecordBeginOffsetInFile(theTxId);
    }

    @Nullable
    @Override
    public Long getRecordEndOffsetInFile(UUID theTxId) {
        return mCurrentLog.getRecordEndOffsetInFile(theTxId);
    }

    @Override
    public synchronized void init() throws IOException {
        mCurrentLog.init();
    }

    @Override
    public synchronized boolean checkAndResetIfRotated() {
        return mCurrentLog.checkAndResetIfRotated();
    }

    @Override
    public synchronized void flush() throws IOException {
        mCurrentLog.flush();
        // A rotation noticed during flush switches logs the same way append does. Here the
        // rotation flag is cleared on the log that rotated, and the newly current log is
        // initialised.
        if (mCurrentLog.checkAndResetIfRotated()) {
            switchLoggers();
            mCurrentLog.init();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // The superclass closes the first log and the second is closed here; closing does not
        // depend on which log is current.
        super.close();
        mSecondTransactionLog.close();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        long beginOffset = mCurrentLog.getHeaderEndOffsetInFile();
        long currentEnd = mCurrentLog.getLastRecordEndOffsetInFile();
        // When the current log holds nothing past its header, for example when header end and last
        // record end are both 16, the whole older log is returned, header included.
        if (currentEnd == beginOffset) {
            return mNextLog.getInputStream();
        }

        // The older log is read from offset 0 with its header, so its header is what leads the
        // combined stream. The current log's part that follows starts after its own header.
        InputStream rotatedLogs = mNextLog.getInputStream();
        if (rotatedLogs == null) {
            return mCurrentLog.getInputStream();
        }

        InputStream currentLogs = mCurrentLog.asInputStream(beginOffset, currentEnd);
        if (currentLogs == null) {
            return rotatedLogs;
        } else {
            return new SequenceInputStream(rotatedLogs, currentLogs);
        }
    }

    @Override
    public synchronized InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
        return mCurrentLog.getInputStream(theRecordBeginOffsetInFile, theEndTxId);
    }

    @Override
    public synchronized InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
        return mCurrentLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
    }

    @Override
    public synchronized InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
        // The end id may be null, which means reading up to the latest record; the start id may
        // not.
        Preconditions.checkNotNull(theStartTxId, "theStartTxId cannot be null");

        // These checks succeed only for a transaction whose first indexed record in that log was
        // Started. A transaction that started before a switch therefore counts as found only in
        // the older log.
        boolean startInCurrent = mCurrentLog.hasStartedTxEvent(theStartTxId);
        boolean startInRotated = mNextLog.hasStartedTxEvent(theStartTxId);
        boolean endInCurrent = theEndTxId != null && mCurrentLog.hasStartedTxEvent(theEndTxId);
        boolean endInRotated = theEndTxId != null && mNextLog.hasStartedTxEvent(theEndTxId);

        InputStream aRotatedInputStream;
        Long aBeginOffset;

        // Both ids were started in the current log, so the older log is skipped and reading begins
        // at the start transaction's first record.
        if (startInCurrent && endInCurrent) {
            // if both start tx and end tx are within current transaction log
            // read all records from transaction start and above
            aRotatedInputStream = null;
            aBeginOffset = mCurrentLog.getRecordBeginOffsetInFile(theStartTxId);
        } else {
            // if there is no both start tx and end tx in current log, need to get at least what we have
            LOGGER.trace("currentLog.hasStartTx={}; currentLog.hasEndTx={}; rotatedLog.hasStartTx={}; rotatedLog.hasEndTx={}", startInCurrent, endInCurrent, startInRotated, endInRotated);

            // For example, if the start was in the older log and the end in the current one, the
            // older log contributes from the start record and the current log from just past its
            // header. The older log's read returns null when the start id is not indexed there.
            if ((startInCurrent || startInRotated) && (endInCurrent || endInRotated)) {
                // if both start and end transactions are found across the two logs,
                // read the records from transaction start from the rotated log, followed by the whole current log
                aRotatedInputStream = mNextLog.getInputStream(theStartTxId, theEndTxId);
                aBeginOffset = mCurrentLog.getHeaderEndOffsetInFile();
            } else if (theEndTxId == null && (startInCurrent || startInRotated)) {
                if (startInCurrent) {
                    aRotatedInputStream = null;
                    aBeginOffset = mCurrentLog.getRecordBeginOffsetInFile(theStartTxId);
                } else {
                    aRotatedInputStream = mNextLog.getInputStream(theStartTxId, null);
                    aBeginOffset = mCurrentLog.getHeaderEndOffsetInFile();
                }
            } else {
                // This is also reached when a non-null end id is found in neither log, even if the
                // start id was found.
                String msg = String.format("Start (%s) and end (%s) transactions not found in tx logs", theStartTxId, theEndTxId);
                throw new IOException(msg);
            }
        }

        // The current log's read moves the begin back to the end transaction's first record if
        // that lies earlier. It stops at the end transaction's Done record, or otherwise at the
        // last record.
        InputStream aInputStream = mCurrentLog.getInputStream(aBeginOffset, theEndTxId);
        if (aRotatedInputStream == null && aInputStream == null) {
            return null;
        } else {
            // getHeaderEndOffsetInFile is inherited and reports the first log's header end,
            // whichever log is current.
            InputStream aHeader = mCurrentLog.asInputStream(0, getHeaderEndOffsetInFile());

            if (aRotatedInputStream == null) {
                return new SequenceInputStream(aHeader, aInputStream);
            } else if (aInputStream == null) {
                return new SequenceInputStream(aHeader, aRotatedInputStream);
            } else {
                InputStream aLogFiles = new SequenceInputStream(aRotatedInputStream, aInputStream);
                return new SequenceInputStream(aHeader, aLogFiles);
            }
        }
    }

    private void switchLoggers() {
        // Both references toggle between the same two logs, so they stay opposite after every
        // switch.
        mCurrentLog = mCurrentLog == mNavigableDiskTxLog ? mSecondTransactionLog : mNavigableDiskTxLog;
        mNextLog = mNextLog == mNavigableDiskTxLog ? mSecondTransactionLog : mNavigableDiskTxLog;

        mRotatedCount.incrementAndGet();
    }

    @VisibleForTesting
    public int getRotatedCount() {
        return mRotatedCount.intValue();
    }

}
