/*
 * Log handler that forwards only the records between a start bound and an end bound to a delegate,
 * counting what it forwards. The range opens on the first Started record whose timestamp reaches
 * the start date, or whose UUID equals the start transaction id. It closes for good either on the
 * Done record of the end transaction, which is still forwarded, or on the first record timestamped
 * after the end date, which is dropped. Closing this handler closes the delegate when it is
 * AutoCloseable.
 */
package com.selrobex.drasator.cli.impl.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.tx.api.logging.ClosableLogHandler;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.util.Objects;
import java.util.UUID;

class RangeFilterLogHandler implements ClosableLogHandler {

    private final AdminConnection.TxLogRange mTxLogRange;

    private final LogHandler mDelegate;

    /**
     * Number of records passed to the delegate, read back through getFilteredCount.
     */
    private int mFilteredCount = 0;

    /**
     * True from the matching Started record until an end condition is hit.
     */
    private boolean mInRange = false;

    private boolean mRangeClosed = false;

    /**
     * Long.MIN_VALUE and Long.MAX_VALUE act as "no date bound" sentinels, checked in matchStart
     * and outOfEndTimeRange.
     */
    private final long mStartTs, mEndTs;

    /**
     * Each side needs a TxId or a Date; with only a start UUID, for example, the delegate is
     * closed before the exception so its output is released.
     */
    public RangeFilterLogHandler(AdminConnection.TxLogRange range, LogHandler delegate) {
        mDelegate = delegate;
        boolean startProvided = range.startTxId != null || range.startDate != null;
        boolean endProvided = range.endTxId != null || range.endDate != null;
        if (!startProvided || !endProvided) {
            close();
            throw new IllegalArgumentException("Both start and end identifiers (TxId or Date) must be provided for range filtering");
        }
        else {
            mTxLogRange = range;
            // A start date is used as epoch milliseconds, e.g. 1970-01-01T00:00:01Z becomes 1000.
            mStartTs = range.startDate != null ? range.startDate.toEpochMilli() : Long.MIN_VALUE;
            mEndTs = range.endDate != null ? range.endDate.toEpochMilli() : Long.MAX_VALUE;
        }
    }

    /**
     * Only Started records can open the range. A date bound takes precedence when the record has a
     * valid timestamp, yet a record earlier than the start date can still open the range by
     * matching the start UUID.
     */
    private boolean matchStart(TxLogRecord theRecord) {
        if (theRecord.getType() == TxLogRecord.RecordType.Started) {
            // A Started record without a UUID fails here with a NullPointerException carrying this
            // message.
            UUID recordUuid = Objects.requireNonNull(theRecord.getUUID().orNull(), "Started record must have a UUID");
            if (mStartTs != Long.MIN_VALUE && theRecord.hasValidTimestamp() && theRecord.getLogTimestamp() >= mStartTs) {
                return true;
            }
            else {
                return recordUuid.equals(mTxLogRange.startTxId);
            }
        }

        return false;
    }

    /**
     * Only the Done record of the end transaction counts; its Started or Update records do not end
     * the range.
     */
    private boolean matchEndUUID(TxLogRecord theRecord) {
        if (theRecord.getType() == TxLogRecord.RecordType.Done) {
            UUID recordUuid = Objects.requireNonNull(theRecord.getUUID().orNull(), "Done record must have a UUID");
            return recordUuid.equals(mTxLogRange.endTxId);
        }

        return false;
    }

    /**
     * The comparison is strict, so a record stamped exactly at the end date is kept; records
     * without a valid timestamp never end the range by time.
     */
    private boolean outOfEndTimeRange(TxLogRecord theRecord) {
        if (theRecord.hasValidTimestamp() && mEndTs != Long.MAX_VALUE) {
            return theRecord.getLogTimestamp() > mEndTs;
        }

        return false;
    }

    @Override
    public void handleRecord(TxLogRecord theRecord) {
        // Once the range is open, the start is not checked again. After it closes, it is not
        // reopened.
        if (!mInRange && !mRangeClosed && matchStart(theRecord)) {
            mInRange = true;
        }

        // The record that just opened the range is checked against the end conditions as well, so
        // a Started record already past the end date opens and closes the range at once and is
        // dropped.
        if (mInRange) {
            boolean outOfEndUUID = matchEndUUID(theRecord);
            boolean outOfEndTime = outOfEndTimeRange(theRecord);
            if (outOfEndUUID || outOfEndTime) {
                mInRange = false;
                mRangeClosed = true;
                // the Done record of the end transaction is still passed on, a record past the end time is not
                if (!outOfEndUUID) {
                    return;
                }
            }
            mDelegate.handleRecord(theRecord);
            mFilteredCount++;
        }
    }

    @Override
    public void close() {
        if (mDelegate instanceof AutoCloseable) {
            try {
                AutoCloseable ac = (AutoCloseable) mDelegate;
                ac.close();
            } catch (Exception e) {
                // Any failure while closing the delegate is wrapped, so a caller using
                // try-with-resources sees a DrasatorException.
                throw new DrasatorException("Error closing delegate log handler", e);
            }
        }
    }

    public int getFilteredCount() {
        return mFilteredCount;
    }
}
