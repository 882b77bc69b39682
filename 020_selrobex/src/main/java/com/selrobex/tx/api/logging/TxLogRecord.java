package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Record to be logged.
 */
public final class TxLogRecord {

	/**
	 * Timestamps below this are not treated as wall-clock times by hasValidTimestamp.
	 */
	private static final long sValidTs = 1763648340000L;

	@Nullable
	private final UUID mUUID;

	private final long mTxId;

	private final long mResTxId;

	@Nullable
	private final byte[] mResId;

	private final long mLogTimestamp;

	private final RecordType mType;

	@Nullable
	private final TransactionData<?, ?> mChange;

	/**
	 * Marks an absent resource tx id. A record's own tx id may never be NO_ID.
	 */
	public static final int NO_ID = 0;

	public enum RecordType {
		/**
		 * Commit the transaction.
		 */
		Commit((byte) 0),
		/**
		 * Rollback the transaction.
		 */
		Rollback((byte) 1),
		/**
		 * Apply an update to the in-memory state
		 */
		Update((byte) 2),
		/**
		 * First commit phase.
		 */
		Prepare((byte) 3),
		/**
		 * 2nd commit phase.
		 */
		Complete((byte) 4),
		/**
		 * Declare start of new transaction.
		 * Associates the provided {@code UUID} with the transaction id.
		 */
		Started((byte) 5),

		/**
		 * Add a resource, based on resourceID and resource Tx,  to the transaction with the given transaction ID
		 */
		Join((byte) 6),

		/**
		 * The transaction has been marked as completed...
		 */
		Done((byte) 7),
		DataComplete((byte) 8),

		// Indicate that the log is incomplete.
		Incomplete((byte) 9);

		/**
		 * DefaultLogFormat writes this code to the log, so codes must not be renumbered or reused.
		 */
		private final byte mValue;

		RecordType(final byte theByte) {
			mValue = theByte;
		}

		public static Optional<RecordType> fromInt(int theValue) {
			// Because of abs, a negative value also matches: -2 gives Update.
			// Math.abs(Integer.MIN_VALUE) stays negative and matches nothing.
			final int aByte = Math.abs(theValue);

			for (final RecordType aType : RecordType.values()) {
				if (aByte == aType.mValue) {
					return Optional.of(aType);
				}
			}

			// Empty for any value whose absolute value is outside 0..9.
			return Optional.empty();
		}

		public int toInt() {
			return mValue;
		}
	}

	/**
	 * Stamps the record with the current wall-clock time in milliseconds.
	 */
	private TxLogRecord(RecordType theType,
	                    @Nullable
	                    UUID theUuid,
	                    long theTx,
	                    long theResourceTxId,
	                    @Nullable
	                    byte[] theResourceId,
	                    @Nullable
	                    TransactionData<?, ?> theChange) {
		this(System.currentTimeMillis(), theType, theUuid, theTx, theResourceTxId, theResourceId, theChange);
	}

	public TxLogRecord(long theLogTs,
	                   RecordType theType,
	                   @Nullable
	                   UUID theUuid,
	                   long theTx,
	                   long theResourceTxId,
	                   @Nullable
	                   byte[] theResourceId,
	                   @Nullable
	                   TransactionData<?, ?> theChange) {
		Preconditions.checkNotNull(theType, "Record type cannot be null");
		// Together with the next check, the tx id must be strictly positive.
		Preconditions.checkArgument(theTx >= 0, "Cannot have negative tx id's");
		Preconditions.checkArgument(theTx != NO_ID, "All records must apply to a transaction");
		Preconditions.checkArgument(theResourceTxId >= 0, "Cannot have negative resource tx id's");
		// Only Join carries a resource id and resource tx id. Every other type must leave them
		// NO_ID and null.
		if (theType == RecordType.Join) {
			Preconditions.checkArgument(theResourceTxId != NO_ID && theResourceId != null,
			              "For join records both tx & resource tx identifiers should be provided as well as the resource identifier");
			// Reached only after the null check above passed, so theResourceId is non-null here.
			Preconditions.checkArgument(theResourceId.length > 0, "Cannot have an empty resource identifier");
		}
		else {
			Preconditions.checkArgument(theResourceTxId == NO_ID && theResourceId == null,
			              "The res tx id & the the res id should not be set.");
		}

		mChange = theChange;
		mType = theType;
		mUUID = theUuid;
		mLogTimestamp = theLogTs;
		mTxId = theTx;
		mResTxId = theResourceTxId;
		// The array is kept as given, not copied, and getResourceId returns the same array.
		mResId = theResourceId;
	}

	/**
	 * Started and Done need a UUID; DefaultLogFormat.writeTo rejects them without one.
	 */
	public static TxLogRecord started(UUID theUUID, long theId) {
		return new TxLogRecord(RecordType.Started, theUUID, theId, NO_ID, null, null);
	}

	public static TxLogRecord commit(long theId) {
		return new TxLogRecord(RecordType.Commit, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord done(UUID theUUID, long theId) {
		return new TxLogRecord(RecordType.Done, theUUID, theId, NO_ID, null, null);
	}

	public static TxLogRecord rollback(long theId) {
		return new TxLogRecord(RecordType.Rollback, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord complete(long theId) {
		return new TxLogRecord(RecordType.Complete, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord prepared(long theId) {
		return new TxLogRecord(RecordType.Prepare, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord update(TransactionData<?, ?> theData, long theId) {
		Preconditions.checkNotNull(theData, "Cannot have a null transaction payload");
		return new TxLogRecord(RecordType.Update, null, theId, NO_ID, null, theData);
	}

	public static TxLogRecord join(long theTxId, long theResourceTxId, byte[] theResourceId) {
		return new TxLogRecord(RecordType.Join, null, theTxId, theResourceTxId, theResourceId, null);
	}

	public static TxLogRecord dataComplete(long theId) {
		return new TxLogRecord(RecordType.DataComplete, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord incomplete() {
		// Uses Long.MAX_VALUE as the tx id because the constructor rejects NO_ID.
		return new TxLogRecord(RecordType.Incomplete, null, Long.MAX_VALUE, NO_ID, null, null);
	}

	@Nullable
	public UUID getUUID() {
		return mUUID;
	}

	public long getTxId() {
		return mTxId;
	}

	/**
	 * Return the timestamp that this record was logged, in milliseconds since epoch.  If {@link #hasValidTimestamp()} is
	 * {@code false} then this record has not had a proper timestamp set (e.g., may have a negative timestamp) and thus
	 * the returned value is meaningless.
	 *
	 * @return the timestamp that this record was logged in milliseconds since epoch
	 */
	public long getLogTimestamp() {
		return mLogTimestamp;
	}

	/**
	 * Returns {@code true} if the value for the {@link #getLogTimestamp() logged timestamp} is at or after the
	 * threshold from which timestamps are considered valid.
	 *
	 * @return {@code true} if the value for the {@link #getLogTimestamp() logged timestamp} is a valid timestamp
	 */
	public boolean hasValidTimestamp() {
		return mLogTimestamp >= sValidTs;
	}

	public RecordType getType() {
		return mType;
	}

	@Nullable
	public TransactionData<?, ?> getData() {
		return mChange;
	}

	public long getResourceTxId() {
		return mResTxId;
	}

	@Nullable
	public byte[] getResourceId() {
		return mResId;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof TxLogRecord) {

			TxLogRecord aLogRecord = (TxLogRecord) theObj;

			// The timestamp is compared too, so records differing only in log time are unequal.
			// Resource ids compare by content.
			return mType == aLogRecord.mType
			       && mTxId == aLogRecord.mTxId
			       && mResTxId == aLogRecord.mResTxId
			       && mLogTimestamp == aLogRecord.mLogTimestamp
			       && Objects.equals(mUUID, aLogRecord.mUUID)
			       && Objects.equals(mChange, aLogRecord.mChange)
			       && Arrays.equals(mResId, aLogRecord.mResId);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the resource id by content, matching Arrays.equals in equals.
		return Objects.hash(mType, mTxId, mResTxId, mLogTimestamp, mChange, mUUID, Arrays.hashCode(mResId));
	}

	@Override
	public String toString() {
		// "resId" shows the resource tx id, not the resource id bytes.
		return MoreObjects.toStringHelper(TxLogRecord.class)
		                  .add("type", mType)
		                  .add("uuid", mUUID)
		                  .add("timestamp", mLogTimestamp)
		                  .add("txId", getTxId())
		                  .add("resId", getResourceTxId())
		                  .toString();
	}
}
