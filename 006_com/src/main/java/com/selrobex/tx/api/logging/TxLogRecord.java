package com.selrobex.tx.api.logging;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>A single storage unit of the commit log.</p>
 */
public final class TxLogRecord implements Copyable<TxLogRecord> {
    /**
     * Represents an atomic unit of work in a store log.
     */
    public enum RecordType {
        Commit(1), Rollback(2), Update(4), Prepare(8), Complete(16), Started(32), Join(64), Done(128), DataComplete(256);

        /**
         * The value of the record type
         */
        private final int mValue;

        RecordType(int theByte) {
            mValue = theByte;
        }

        /**
         * Transform the given integer into a Record type, if possible.
         *
         * @param theValue the int value
         * @return the corresponding record
         */
        public static Optional<RecordType> fromInt(int theValue) {
            int aByte = Math.abs(theValue);

            for (RecordType aType : values()) {
                if (aByte == aType.mValue) {
                    return Optional.of(aType);
                }
            }

            return Optional.absent();
        }

        /**
         * Transform the RecordType to an int
         *
         * @return the integer value which this type corresponds to
         */
        public int toInt() {
            return mValue;
        }
    }

    /**
     * generator to use for internal log id
     */
    private static final AtomicLong ID_GEN = new AtomicLong(0);
    /**
     * The transaction UUID.  This is only set for the Started record
     */
    private final Optional<UUID> mUUID;
    /**
     * The associated transaction ID
     */
    private final long mTxId;
    /**
     * The associated resource transaction id
     */
    private final long mResTxId;
    /**
     * The associated resource id
     */
    private final Optional<byte[]> mResId;
    /**
     * The associated change data, represents the actual change which this record represents.  It is
     * absent to indicate "no data"
     */
    private final Optional<TransactionData> mChange;
    /**
     * The ID for the log entry
     */
    private final long mLogId;
    /**
     * The type of record this is
     */
    private final RecordType mType;

    public static final int NO_ID = 0;
    private static final Optional<TransactionData> NO_DATA = Optional.<TransactionData>absent();
    private static final Optional<UUID> NO_UUID = Optional.<UUID>absent();
    private static final Optional<byte[]> NO_RES_ID = Optional.<byte[]>absent();

    /**
     * Create a new log record.
     *
     * @param theType the record type
     * @param theUuid the record transaction UUID
     * @param theTx the record transaction
     * @param theChange the associated log data
     */
    private TxLogRecord(RecordType theType, Optional<UUID> theUuid, long theTx, long theResourceTxId, Optional<byte[]> theResourceId,
                        Optional<TransactionData> theChange) {
        this(ID_GEN.incrementAndGet(), theType, theUuid, theTx, theResourceTxId, theResourceId, theChange);
    }

    public TxLogRecord(long theLogId, RecordType theType, Optional<UUID> theUuid, long theTx, long theResourceTxId, Optional<byte[]> theResourceId,
                        Optional<TransactionData> theChange) {
        // a null change is not allowed; an absent change means the record carries no data
        Preconditions.checkNotNull(theChange, "Cannot have a null Change payload");

        Preconditions.checkNotNull(theType, "Record type cannot be null");
        Preconditions.checkNotNull(theResourceId, "Resource ID may not be null");

        Preconditions.checkNotNull(theUuid, "Cannot have a null Transaction UUID");

        Preconditions.checkArgument(theTx >= 0, "Cannot have negative tx id's");
        Preconditions.checkArgument(theTx != NO_ID, "All records must apply to a transaction");
        Preconditions.checkArgument(theResourceTxId >= 0, "Cannot have negative resource tx id's");

        // Join records need both a tx and resource tx ID
        if (theType == RecordType.Join) {
            Preconditions.checkArgument(theTx != NO_ID && theResourceTxId != NO_ID && theResourceId.isPresent(),
                                        "For join records both tx & resource tx identifiers should be provided as well as the resource identifier");
        }

        // the resource tx id and the resource id are either both set or both unset
        Preconditions.checkArgument((theResourceTxId == NO_ID && !theResourceId.isPresent())
                                    || (theResourceTxId != NO_ID && theResourceId.isPresent()),
                                    "The res tx id & the the res id should both be set or neither should be set.");

        if (theResourceId.isPresent()) {
            Preconditions.checkArgument(theResourceId.get().length > 0, "Cannot have an empty resource identifier");
        }

        mChange = theChange;
        mType = theType;
        mUUID = theUuid;
        mLogId = theLogId;
        mTxId = theTx;
        mResTxId = theResourceTxId;
        mResId = theResourceId;
    }

    /**
     * Create a new log record signaling a started transaction
     *
     * @param theUUID the UUID of the transaction
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord started(UUID theUUID, long theId) {
        return new TxLogRecord(RecordType.Started, Optional.of(theUUID), theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Create a new log record signaling a commit
     *
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord commit(long theId) {
        return new TxLogRecord(RecordType.Commit, NO_UUID, theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Create a new log record signaling a transaction is done
     *
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord done(long theId) {
        return new TxLogRecord(RecordType.Done, NO_UUID, theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Create a new log record signaling a rollback
     *
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord rollback(long theId) {
        return new TxLogRecord(RecordType.Rollback, NO_UUID, theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Create a new log record signaling a transaction is complete, prior to commit.
     *
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord complete(long theId) {
        return new TxLogRecord(RecordType.Complete, NO_UUID, theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Create a new log record signaling a transaction is being prepared
     *
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord prepared(long theId) {
        return new TxLogRecord(RecordType.Prepare, NO_UUID, theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Create a new log record signaling a data update.
     *
     * @param theData the transaction representing the data update
     * @param theResourceTxId the resource tx id
     * @return the log record
     */
    public static TxLogRecord update(TransactionData theData, long theResourceTxId) {
        Preconditions.checkNotNull(theData, "Cannot have a null transaction payload");
        return new TxLogRecord(RecordType.Update, NO_UUID, theResourceTxId, NO_ID, NO_RES_ID, Optional.of(theData));
    }

    /**
     * Create a new log record signaling a join.
     *
     * @param theTxId the global transaction id
     * @param theResourceTxId the resource tx id
     * @param theResourceId the resource id
     * @return the log record
     */
    public static TxLogRecord join(long theTxId, long theResourceTxId, byte[] theResourceId) {
        return new TxLogRecord(RecordType.Join, NO_UUID, theTxId, theResourceTxId, Optional.of(theResourceId), NO_DATA);
    }

    /**
     * Create a new log record signaling the end of transaction data.
     *
     * @param theId the id of the transaction
     * @return the log record
     */
    public static TxLogRecord dataComplete(long theId) {
        return new TxLogRecord(RecordType.DataComplete, NO_UUID, theId, NO_ID, NO_RES_ID, NO_DATA);
    }

    /**
     * Return the UUID of the transaction which this is a log record for.
     *
     * @return the UUID of the transaction this is a log record for.  May be absent if there's no UUID to retrieve.
     */
    public Optional<UUID> getUUID() {
        return mUUID;
    }

    /**
     * Return the global transaction id
     *
     * @return the global transaction id
     */
    public long getTxId() {
        return mTxId;
    }

    public long getLogId() {
        return mLogId;
    }

    /**
     * Return the record type
     *
     * @return the type of record this is
     */
    public RecordType getType() {
        return mType;
    }

    /**
     * Return the transaction data
     *
     * @return the transaction data.  May be absent if there is no data, e.g. a Commit record.
     */
    public Optional<TransactionData> getData() {
        return mChange;
    }

    /**
     * Return the resource transaction id
     * @return the resource transaction id
     */
    public long getResourceTxId() {
        return mResTxId;
    }

    /**
     * Return the resource id
     * @return the resource id
     */
    public Optional<byte[]> getResourceId() {
        return mResId;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof TxLogRecord) {
            TxLogRecord aLogRecord = (TxLogRecord) theObj;

            return mType == aLogRecord.mType && mTxId == aLogRecord.mTxId && mResTxId == aLogRecord.mResTxId && mLogId == aLogRecord.mLogId
                   && mUUID.equals(aLogRecord.mUUID) && mChange.equals(aLogRecord.mChange) && Arrays.equals(mResId.or(new byte[0]), aLogRecord.mResId.or(new byte[0]));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mType, mTxId, mResTxId, mLogId, mChange, mUUID, Arrays.hashCode(mResId.or(new byte[0])));
    }

    @Override
    public String toString() {
        return Objects.toStringHelper("TxLogRecord").add("type", mType).add("logId", mLogId).add("txId", getTxId()).add("resId", getResourceTxId()).toString();
    }

    @Override
    public TxLogRecord copy() {
        return new TxLogRecord(mLogId, mType,
                               Copyables.copy(mUUID),
                               mTxId,
                               mResTxId,
                               mResId.isPresent() ? Optional.of(Copyables.copy(mResId.get())) : NO_RES_ID,
                               Copyables.copy(mChange));
    }

    /**
     * Compare by the internal log id for this record
     */
    public static final class CompareByLogId implements Comparator<TxLogRecord> {
        @Override
        public int compare(final TxLogRecord theTxLogRecord, final TxLogRecord theTxLogRecord1) {
            return ComparisonChain.start()
                                  .compare(theTxLogRecord.getLogId(), theTxLogRecord1.getLogId())
                                  .result();
        }
    }
}
