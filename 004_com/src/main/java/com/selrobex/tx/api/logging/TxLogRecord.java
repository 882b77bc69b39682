package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Represents a log entry from the transaction log which is a corresponding change in the resource
 * that is being synced with.
 *
 */
public final class TxLogRecord {

	/**
	 * The various kinds of tx log entries.
	 */
	public enum RecordType {
		/**
		 * Master tx committed
		 */
		Commit((byte) 0),

		/**
		 * Master tx rolled back
		 */
		Rollback((byte) 1),

		/**
		 * Resource tx committed
		 */
		Update((byte) 2),

		/**
		 * Master tx prepared
		 */
		Prepare((byte) 3),

		/**
		 * Master tx completed
		 */
		Complete((byte) 4),

		/**
		 * Master tx started
		 */
		Started((byte) 5),

		/**
		 * Resource tx restarted for a master tx
		 */
		Join((byte) 6),

		/**
		 * Resource tx completed
		 */
		Done((byte) 7),

		/**
		 * All tx data complete
		 */
		DataComplete((byte) 8),

		/**
		 * Signifies that the tx is in a state which could be considered incomplete; i.e. the tx may/may not have all the data except the all data complete marker
		 */
		Incomplete((byte) 9);

		/**
		 * The value comes back from toInt and is matched by fromInt, so changing a value changes
		 * which type an existing number maps to.
		 */
		private final byte mValue;

		private RecordType(byte theByte) {
			mValue = theByte;
		}

		/**
		 * Get the alternate enum type for a given integer
		 */
		public static Optional<RecordType> fromInt(int theValue) {
			// A negative input maps like its magnitude, so -3 gives Prepare.
			// Math.abs(Integer.MIN_VALUE) stays negative, so that value gives empty.
			int aByte = Math.abs(theValue);

			for (RecordType aType : values()) {
				if (aByte == aType.mValue) {
					return Optional.of(aType);
				}
			}

			return Optional.empty();
		}

		public int toInt() {
			return mValue;
		}
	}

	/**
	 * This counter is shared by every record in the JVM. The first id is 1, and it starts again at
	 * 1 in each new process.
	 */
	private static final AtomicLong ID_GEN = new AtomicLong(0);

	/**
	 * The tags identifier for a master tx, given for a started resource tx, optional otherwise 
	 */
	@Nullable
	private final UUID mUUID;
	
	/**
	 * The corresponding tx's id; for master tx's this is what's used by clients and
	 * for resource tx's this is a --virtual-- tx id which the master tries to keep constant.
	 * For commit and rollback records this is the tx id of the rolled back tx
	 */
	private final long mTxId;

	/**
	 * The ID of the resource tx for identification between sessions with the resource and the master
	 */
	private final long mResTxId;

	/**
	 * Any resource identifier data to identify the resource
	 */
	@Nullable
	private final byte[] mResId;

	/**
	 * The id of the log entry
	 */
	private final long mLogId;

	/**
	 * The type of this log entry
	 */ 
    private final RecordType mType;

	/**
	 * The change represented in the record
	 */
	@Nullable
	private final TransactionData mChange;

	/**
	 * Zero means "absent". A tx id of zero is rejected, and a resource tx id of zero means there
	 * is no resource.
	 */
	public static final int NO_ID = 0;

	private TxLogRecord(final RecordType theType,
						final @Nullable UUID theUuid,
						final long theTx,
						final long theResourceTxId,
						@Nullable final byte[] theResourceId,
						@Nullable final TransactionData theChange) {
		// The public constructor takes an explicit log id; this one draws the next id from ID_GEN.
		this(ID_GEN.incrementAndGet(), theType, theUuid, theTx, theResourceTxId, theResourceId, theChange);
	}
	
	public TxLogRecord(final long theLogId,
					   final RecordType theType,
					   final @Nullable UUID theUuid,
					   final long theTx,
					   final long theResourceTxId,
					   @Nullable final byte[] theResourceId,
					   @Nullable final TransactionData theChange) {
		Preconditions.checkNotNull(theType, "Record type cannot be null");

		// The tx id must be positive; the next check rules out zero.
		Preconditions.checkArgument(theTx >= 0, "Cannot have negative tx id's");

		Preconditions.checkArgument(theTx != NO_ID, "All records must apply to a transaction");

		Preconditions.checkArgument(theResourceTxId >= 0, "Cannot have negative resource tx id's");

		// Join needs a nonzero resource tx id and a resource id. The general check below then
		// requires both to be present.
		if (theType == RecordType.Join) {
			Preconditions.checkArgument(theResourceTxId != NO_ID && theResourceId != null, "For join records both tx & resource tx identifiers should be provided as well as the resource identifier");		
		}

		// A resource tx id of 5 with a null resource id fails here, and so does a resource tx id
		// of 0 with a resource id.
		Preconditions.checkArgument((theResourceTxId == NO_ID && theResourceId == null) || (theResourceTxId > NO_ID && theResourceId != null), "The res tx id & the the res id should both be set or neither should be set.");
		
		if (theResourceId != null) {
			// A resource id may be null but not zero length.
			Preconditions.checkArgument(theResourceId.length > 0, "Cannot have an empty resource identifier");
		}
		
		mChange = theChange;
		mType = theType;
		mUUID = theUuid;
		mLogId = theLogId;
		mTxId = theTx;
		mResTxId = theResourceTxId;
		mResId = theResourceId;
	}

	public static TxLogRecord started(final UUID theUUID,
									  final long theId) {
		return new TxLogRecord(RecordType.Started, theUUID, theId, NO_ID, null, null);
	}

	public static TxLogRecord commit(final long theId) {
		return new TxLogRecord(RecordType.Commit, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord done(final UUID theUUID,
								   final long theId) {
		return new TxLogRecord(RecordType.Done, theUUID, theId, NO_ID, null, null);
	}

	public static TxLogRecord rollback(final long theId) {
		return new TxLogRecord(RecordType.Rollback, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord complete(final long theId) {
		return new TxLogRecord(RecordType.Complete, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord prepared(final long theId) {
		return new TxLogRecord(RecordType.Prepare, null, theId, NO_ID, null, null);
	}

	/**
	 * Return a new record of type update
	 */ 
	public static TxLogRecord update(final TransactionData theData,
									 final long theResourceTxId) {
		Preconditions.checkNotNull(theData, "Cannot have a null transaction payload");

		// The resource tx id is stored in the tx id slot, so it must be positive; the resource
		// fields stay unset.
		return new TxLogRecord(RecordType.Update, null, theResourceTxId, NO_ID, null, theData);
	}

	public static TxLogRecord join(final long theTxId,
								   final long theResourceTxId,
								   final byte[] theResourceId) {
		return new TxLogRecord(RecordType.Join, null, theTxId, theResourceTxId, theResourceId, null);
	}

	public static TxLogRecord dataComplete(final long theId) {
		return new TxLogRecord(RecordType.DataComplete, null, theId, NO_ID, null, null);
	}

	public static TxLogRecord incomplete() {
		// Long.MAX_VALUE fills the tx id because every record needs a positive tx id, and this
		// record has none.
		return new TxLogRecord(RecordType.Incomplete, null, Long.MAX_VALUE, NO_ID, null, null);
	}

    /**
     * Return the connection tag set in the log entry, could be null
     */
	@Nullable
	public UUID getUUID() {
		return mUUID;
	}

    /**
     * Return the tx id of the log record
     */
	public long getTxId() {
		return mTxId;
	}

	public long getLogId() {
		return mLogId;
	}
	
	/**
	 * Return the type of transaction log entry which this represents
	 */
    public RecordType getType() {
        return mType;
    }

	/**
	 * Return the change represented by this entry; could be null.
	 */
	@Nullable
    public TransactionData getData() {
    	return mChange;	
    }

	/**
	 * Return the resource tx id
	 */
	public long getResourceTxId() {
		return mResTxId;
	}

	/**
	 * Return the tracking resource identifier
	 */
	@Nullable
	public byte[] getResourceId() {
		// The internal array is returned directly. Changing it changes this record's equals and
		// hashCode.
		return mResId;
	}

	/**
	 * A TxLogRecord is equal to another object if and only if they've got all the
     * same fields.
     *
     * @param theObj the object to be compared for equality with this object.
     * @return true if the specified object is equal to this TxLogRecord.
     */
    @Override
    public boolean equals(final Object theObj) {
    	if (theObj == null) {
    		return false;
    	}
    	else if (theObj == this) {
    		return true;
    	}
    	else if (theObj instanceof TxLogRecord) {
    		final TxLogRecord aLogRecord = (TxLogRecord) theObj;
    		// The log id takes part in equality, so two records with the same content but
    		// different log ids are not equal.
    		return
    				mType == aLogRecord.mType
    			&&	mTxId == aLogRecord.mTxId
                && mResTxId == aLogRecord.mResTxId
    			&&	mLogId == aLogRecord.mLogId
    			&&	Objects.equals(mUUID, aLogRecord.mUUID)
    			&&	Objects.equals(mChange, aLogRecord.mChange)
    	        &&	Arrays.equals(mResId, aLogRecord.mResId);
    	}
    	else {
    		return false;
    	}
    }
    
    @Override
	public int hashCode() {
		// Arrays.hashCode matches the Arrays.equals comparison used in equals.
		return Objects.hash(mType, mTxId, mResTxId, mLogId, mChange, mUUID, Arrays.hashCode(mResId));
	}
    
    @Override
    public String toString() {
		// The "resId" entry shows the resource tx id; the resource id bytes and the change are not
		// printed.
		return MoreObjects.toStringHelper(TxLogRecord.class)
		                  .add("type", mType)
		                  .add("uuid", mUUID)
		                  .add("logId", mLogId)
		                  .add("txId", getTxId())
		                  .add("resId", getResourceTxId())
		                  .toString();
    }
}
