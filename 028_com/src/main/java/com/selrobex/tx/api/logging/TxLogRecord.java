package com.selrobex.tx.api.logging;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ComparisonChain;

import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>
 * A model for data which may be logged to a transactional log. 
 * </p>
 */
public final class TxLogRecord implements Copyable<TxLogRecord>, LogRecord {

    /**
     * <p>
     * Describe each of the handling instructions for per-transaction write/log and read/commit operations.
     * </p>
     * 
     * 
     */
    public enum RecordType {
        /**
         * Log a transaction commit. </p> Commit a transaction to the storage layer.
         */
        Commit(0x01),
        /**
         * Log a transaction rollback.
         */
        Rollback(0x02),
        /**
         * Log the transactional update of a piece of data.
         */
        Update(0x04),
        /**
         * Record the fact that a transaction was prepared but that this log message was received before
         * a corresponding {@link #Commit} or {@link #Rollback} was received.
         */
        Prepare(0x08),
        /**
         * Completion of a transaction
         */
        Complete(0x10), Started(0x20),
        /**
         * Each type is a distinct single bit from 0x01 to 0x200.
         */
        Join(0x40),
        Done(0x80),
        /**
         * From 0x100 on, values no longer fit in a byte, so anything storing toInt() needs more
         * than 8 bits.
         */
        DataComplete(0x100),
        Incomplete(0x200);
        ;

        private final int mValue;

        private RecordType(int theByte) {
            mValue = theByte;
        }

        /**
         * Matches exact values only: a combination such as 0x03 gives absent.
         * Math.abs(Integer.MIN_VALUE) stays negative and also gives absent.
         */
        public static Optional<RecordType> fromInt(final int theValue) {
            // negative values map to the same type as their absolute value
            int aByte = Math.abs(theValue);

            for (RecordType aType : values()) {
                if (aByte == aType.mValue) {
                    return Optional.of(aType);
                }
            }

            return Optional.absent();
        }

        public int toInt() {
            return mValue;
        }
    }

    /**
     * Log ids below this are not wall-clock times for {@link #hasValidTimestamp()}.
     */
    private static final long VALID_TIMESTAMP = 1763648340000L;

    private final Optional<UUID> mUUID;

    private final long mTxId;

    private final long mResTxId;

    /**
     * The array is stored as passed, not copied, so it must not be modified after construction.
     */
    private final Optional<byte[]> mResId;

    /**
     * The sort key for CompareByLogId, and part of equals, so otherwise identical records with
     * different log ids are unequal.
     */
    private final long mLogId;
    private final RecordType mType;

    private final Optional<TransactionData> mChange;

    /**
     * 0 means "no id". Transaction ids must be above it, and a resource tx id of 0 means the
     * record names no resource.
     */
    public static final int NO_ID = 0;

    private static final Optional<TransactionData> NO_DATA = Optional.absent();

    private static final Optional<UUID> NO_UUID = Optional.absent();

    private static final Optional<byte[]> NO_RES_ID = Optional.absent();

    /**
     * Every factory method uses this constructor, so each factory-made record gets the wall-clock
     * time it is made (ms since epoch) as its log id.
     */
    private TxLogRecord(final RecordType theType,
                        final Optional<UUID> theUuid,
                        final long theTx,
                        final long theResourceTxId,
                        final Optional<byte[]> theResourceIdentifier,
                        final Optional<TransactionData> theChange) {
        this(System.currentTimeMillis(), theType, theUuid, theTx, theResourceTxId, theResourceIdentifier, theChange);
    }

    public TxLogRecord(final long theLogId,
                       final RecordType theType,
                       final Optional<UUID> theUuid,
                       final long theTx,
                       final long theResourceTxId,
                       final Optional<byte[]> theResourceIdentifier,
                       final Optional<TransactionData> theChange) {

        // Optional fields must be absent rather than null.
        checkNotNull(theChange, "Cannot have a null Change payload");
        checkNotNull(theType, "Record type cannot be null");
        checkNotNull(theResourceIdentifier, "Resource ID may not be null");
        checkNotNull(theUuid, "Cannot have a null Transaction UUID");

        // Together with the next check, the tx id must be strictly positive.
        checkArgument(theTx >= 0, "Cannot have negative tx id's");
        checkArgument(theTx != NO_ID, "All records must apply to a transaction");
        checkArgument(theResourceTxId >= 0, "Cannot have negative resource tx id's");

        // theTx is already non-zero here; for Join this adds a required resource tx id and
        // resource identifier.
        if (theType == RecordType.Join) {
            checkArgument(theTx != NO_ID && theResourceTxId != NO_ID && theResourceIdentifier.isPresent(),
                          "For join records both tx & resource tx identifiers should be provided as well as the resource identifier");
        }

        // The resource tx id and the resource identifier come as a pair. For example (0, absent)
        // and (5, present) pass, while (5, absent) and (0, present) are rejected.
        checkArgument((theResourceTxId == NO_ID && !theResourceIdentifier.isPresent()) || (theResourceTxId != NO_ID && theResourceIdentifier.isPresent()),
                      "The res tx id & the the res id should both be set or neither should be set.");

        if (theResourceIdentifier.isPresent()) {
            // An empty array is rejected, so a present resource id always has at least one byte.
            checkArgument(theResourceIdentifier.get().length > 0, "Cannot have an empty resource identifier");
        }

        mChange = theChange;
        mType = theType;
        mUUID = theUuid;
        mLogId = theLogId;
        mTxId = theTx;
        mResTxId = theResourceTxId;
        mResId = theResourceIdentifier;
    }

    /**
     * Construct a record which indicates that a master transaction has marked itself as "started" in the log file.
     *
     * @param theUUID the transaction id of the master transaction
     * @param theId the id associated with this transaction
     * @return the constructed transactional log record
     */
    public static TxLogRecord started(final UUID theUUID,
                                      final long theId) {
        // The only factory that sets a UUID.
        return new TxLogRecord(RecordType.Started, Optional.of(theUUID), theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which indicates that a transaction should be committed.
     *
     * @param theId the connection id associated with this operation.  Should match the id
     * passed to the corresponding update calls for the data operations referenced by this log entry.
     * @return a newly constructed record referencing the connection id specified.
     */
    public static TxLogRecord commit(final long theId) {
        return new TxLogRecord(RecordType.Commit, NO_UUID, theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which indicates that a transaction has successfully committed.
     *
     * @param theId the connection id associated with this operation.  Should match the id
     * passed to a previous call to {@link #commit(long)}.
     * @return a newly constructed record referencing the connection id specified.
     */
    public static TxLogRecord done(final long theId) {
        return new TxLogRecord(RecordType.Done, NO_UUID, theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which indicates that the transaction with the given UUID has successfully completed.
     *
     * @param theUUID the transaction id of the master transaction, as in its {@link #started(UUID, long)} record
     * @param theId the id associated with this transaction
     * @return the constructed transactional log record
     */
    public static TxLogRecord done(final UUID theUUID,
                                   final long theId) {
        return new TxLogRecord(RecordType.Done, Optional.of(theUUID), theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which indicates that a transaction should be rolled back.
     *
     * @param theId the connection id associated with this operation.  Should match the id
     * passed to the corresponding update calls for the data operations referenced by this log entry.
     * @return a newly constructed record referencing the connection id specified.
     */
    public static TxLogRecord rollback(final long theId) {
        return new TxLogRecord(RecordType.Rollback, NO_UUID, theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which indicates that the transaction with the provided identifier could be marked as complete.
     *
     * @param theId the connection id associated with this operation.  Should match the id
     * passed to the corresponding update calls for the data operations referenced by this log entry.
     * @return a newly constructed record referencing the connection id specified.
     */
    public static TxLogRecord complete(final long theId) {
        return new TxLogRecord(RecordType.Complete, NO_UUID, theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which indicates that a transaction should be prepared to be committed (but not yet committed).</p>
     * <p/>
     * Intended to be used in conjunction with {@link #commit(long)} or {@link #rollback(long)} to keep track of
     * transactions which have been prepared but not committed.
     *
     * @param theId the connection id associated with this operation.  Should match the id
     * passed to the corresponding update calls for the data operations referenced by this log entry.
     * @return a newly constructed record referencing the connection id specified.
     */
    public static TxLogRecord prepared(final long theId) {
        return new TxLogRecord(RecordType.Prepare, NO_UUID, theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Construct a record which represents executing a transactional update on the provided {@code theData}.
     * <p/>
     * <b>Note:</b> {@code theData} should not be null, otherwise {@link NullPointerException} will be thrown.
     *
     * @param theData the changes to be logged as part of this update
     * @param theResourceTxId the resource transaction id
     * @return the constructed log record
     */
    public static TxLogRecord update(final TransactionData theData,
                                     final long theResourceTxId) {
        checkNotNull(theData, "Cannot have a null transaction payload");

        // The resource transaction id becomes the record's tx id, not its resource tx id, so it
        // must be positive and the resource fields stay empty.
        return new TxLogRecord(RecordType.Update, NO_UUID, theResourceTxId,
                               NO_ID, NO_RES_ID, Optional.of(theData));
    }

    /**
     * Construct a record which represents a join operation between a resource and the transaction.  This is
     * the only record type which contains the resource identifiers.
     *
     * @param theTxId the transaction identifier
     * @param theResourceTxId the resource transaction identifier
     * @param theResourceId the resource identifier
     *
     * @return the constructed log record
     */
    public static TxLogRecord join(final long theTxId,
                                   final long theResourceTxId,
                                   byte[] theResourceId) {
        // Optional.of throws NullPointerException for a null theResourceId; an empty array fails
        // the constructor's length check.
        return new TxLogRecord(RecordType.Join, NO_UUID, theTxId,
                               theResourceTxId, Optional.of(theResourceId), NO_DATA);
    }

    public static TxLogRecord dataComplete(final long theId) {
        return new TxLogRecord(RecordType.DataComplete, NO_UUID, theId,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    public static TxLogRecord incomplete() {
        // Long.MAX_VALUE passes the positive tx id check.
        return new TxLogRecord(RecordType.Incomplete, NO_UUID, Long.MAX_VALUE,
                               NO_ID, NO_RES_ID, NO_DATA);
    }

    public Optional<UUID> getUUID() {
        return mUUID;
    }

    public long getTxId() {
        return mTxId;
    }

    /**
     * The wall-clock time (ms since epoch) the record was made, written as its log id; a time only if
     * {@link #hasValidTimestamp()}.
     */
    public long getLogTimestamp() {
        return mLogId;
    }

    /**
     * @return whether {@link #getLogTimestamp()} is a wall-clock time (at or after the first time such logs were written),
     * not a log id
     */
    public boolean hasValidTimestamp() {
        return mLogId >= VALID_TIMESTAMP;
    }

    public long getLogId() {
        return mLogId;
    }

    public RecordType getType() {
        return mType;
    }

    public Optional<TransactionData> getData() {
        return mChange;
    }

    public long getResourceTxId() {
        return mResTxId;
    }

    public Optional<byte[]> getResourceId() {
        return mResId;
    }

    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        if (theObj == this) {
            return true;
        }
        if (theObj instanceof TxLogRecord) {
            final TxLogRecord aLogRecord = (TxLogRecord) theObj;

            // Resource ids compare by content, with absent treated as an empty array. Present ids
            // are never empty, so absent and present never compare equal.
            return mType == aLogRecord.mType &&
                   mTxId == aLogRecord.mTxId &&
                   mResTxId == aLogRecord.mResTxId &&
                   mLogId == aLogRecord.mLogId &&
                   mUUID.equals(aLogRecord.mUUID) &&
                   mChange.equals(aLogRecord.mChange) &&
                   Arrays.equals(mResId.or(new byte[0]), aLogRecord.mResId.or(new byte[0]));
        }

        return false;
    }

    public int hashCode() {
        // Hashes the resource id by content, matching equals.
        return Objects.hashCode(mType, mTxId, mResTxId, mLogId, mChange, mUUID, Arrays.hashCode(mResId.or(new byte[0])));
    }

    @Override
    public String toString() {
        // Omits the UUID, the resource identifier and the change payload.
        return MoreObjects.toStringHelper("TxLogRecord")
                          .add("type", mType)
                          .add("logId", mLogId)
                          .add("txId", getTxId())
                          .add("resId", getResourceTxId())
                          .toString();
    }

    @Override
    public TxLogRecord copy() {
        // Keeps the original log id, so the copy sorts with the original under CompareByLogId.
        return new TxLogRecord(mLogId, mType, Copyables.copy(mUUID), mTxId, mResTxId,
                               mResId.isPresent() ? Optional.of(Copyables.copy(mResId.get())) : NO_RES_ID, Copyables.copy(mChange));
    }

    /**
     * Orders by log id only. Records with equal log ids compare as 0 even when equals is false.
     */
    public static final class CompareByLogId implements Comparator<TxLogRecord> {
        @Override
        public int compare(final TxLogRecord theTxLogRecord, final TxLogRecord theTxLogRecord2) {
            return ComparisonChain.start()
                                  .compare(theTxLogRecord.getLogId(), theTxLogRecord2.getLogId())
                                  .result();
        }
    }

}
