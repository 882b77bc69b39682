package com.selrobex.mvcc.api;

/**
 * <p>
 * An explicit object representing a transaction.  Transaction objects are used as the starting lookup for reads and scans
 * to attempt to ensure a consistent view of the world.
 * </p>
 */
public interface Txn {

	/**
	 * Returns the starting timestamp assigned to this transaction.  Note that a <b>null</b> txn should be treated as if the first timestamp had occurred,
	 * i.e. minTimestamp + 1.
	 *
	 * @return
	 */
	long beginTimestamp();
	/**
	 * If this transaction committed, returns the timestamp assigned during the commit.  Otherwise, this value is undefined.
	 * @return
	 */
	long commitTimestamp();

	/**
	 * Returns the state of the transaction as of the time it was read.  Calling to this method should not block.
	 *
	 * @return
	 */
	State currentState();

	/**
	 * Returns the isolation level of the given transaction
	 * @return
	 */
	IsolationLevel isolationLevel();

	/**
	 * Conveniently return visibility.  It is presupposed that commit ordering and isolation level are already taken into account.
	 * @param other
	 * @return
	 */
	boolean canSee(final Txn other);

	/**
	 * Returns true if the two transactions are in conflict for the purposes of applying updates
	 * @param other
	 * @return
	 */
	boolean conflicts(final Txn other);

	/**
	 * Returns true if this transaction is active.  This is equivalent to {@code currentState() == State.ACTIVE}, but can be called by clients if preferred.
	 * @return
	 */
	default boolean isActive() {
		// Each of these helpers reads currentState once, so the answer reflects the state at the
		// moment of the call.
		return currentState() == State.ACTIVE;
	}

	/**
	 * Returns true if this transaction is committed.  This is equivalent to {@code currentState() == State.COMMITTED}, but can be called by clients if preferred.
	 * @return
	 */
	default boolean isCommitted() {
		return currentState() == State.COMMITTED;
	}
	/**
	 * Returns true if this transaction is rolled back.  This is equivalent to {@code currentState() == State.ROLLED_BACK}, but can be called by clients if preferred.
	 * @return
	 */
	default boolean isRolledback() {
		return currentState() == State.ROLLED_BACK;
	}
	/**
	 * Returns true if the transaction is writable.  Writable transactions are ones which write to disk.  Non-writable transactions may choose to represent
	 * read-only transactions, i.e. those which issue no write operations which are store in the K/V store.  In a long running read-heavy system,
	 * being able to determine writable transactions will permit more aggressive garbage collection schemes.
	 * @return
	 */
	boolean isWritable();

	/**
	 * Each state carries a one-byte code for its stored form; decode must accept exactly these
	 * codes, so changing a code here means changing the matching case there.
	 */
	enum State {
		/**
		 * Transaction is currently in-flight
		 */
		ACTIVE((byte) 0x81),
		/**
		 * Rolledback transaction
		 */
		ROLLED_BACK((byte) 0x82),
		/**
		 * Transaction committed but may or may not have completed
		 */
		COMMITTED((byte) 0x00);


		private final byte code;

		State(byte theCode) {
			code = theCode;
		}

		public byte code() {
			return code;
		}


		/**
		 * Reads only the byte at offset; any other byte value throws IllegalStateException rather
		 * than falling back to a default state.
		 */
		public static State decode(byte[] theArray, int offset) {
			switch (theArray[offset]) {
				// The casts are required because 0x81 and 0x82 exceed the signed byte range and
				// would otherwise never equal an element of the array.
				case (byte)0x81:
					return ACTIVE;
				case (byte)0x82:
					return ROLLED_BACK;
				case (byte)0x00:
					return COMMITTED;
				default:
					throw new IllegalStateException("Unknown transaction state: " + theArray[offset]);

			}
		}

		/**
		 * This is a separate numbering from code(): -1, -2 and 0 map to active, rolled back and
		 * committed, and anything else throws IllegalArgumentException.
		 */
		public static State fromNativeOrdinal(int theInt) {
			switch (theInt) {
				case (-1):
					return ACTIVE;
				case (-2):
					return ROLLED_BACK;
				case 0:
					return COMMITTED;
				default:
					throw new IllegalArgumentException("Unexpected native state ordinal: " + theInt);
			}
		}

	}
}
