package com.selrobex.mvcc.api;

/**
 * A transaction.
 *
 */
public interface Txn {
	
	/**
	 * Each state has a one-byte code; COMMITTED is 0x00 and the other two set the high bit. code()
	 * and decode must stay in step, since changing a code changes the meaning of bytes already
	 * written.
	 */
	enum State {
		ACTIVE((byte) 0x81),
		ROLLED_BACK((byte) 0x82),
		COMMITTED((byte) 0x00);
		
		private final byte code;
		
		State(byte c) {
			code = c;
		}
		
		public byte code() {
			return code;
		}
		
		/**
		 * Reads only bytes[offset]. An unrecognised byte throws IllegalStateException, and an
		 * offset outside the array throws ArrayIndexOutOfBoundsException.
		 */
		public static State decode(byte[] bytes, int offset) {
			switch (bytes[offset]) {
				case ((byte) 0x81):
					return ACTIVE;
				case ((byte) 0x82):
					return ROLLED_BACK;
				case ((byte) 0x00):
					return COMMITTED;
				default:
					throw new IllegalStateException("Unknown transaction state: " + bytes[offset]);
			}
		}

		/**
		 * Native ordinals (-1, -2, 0) are a separate mapping from the byte codes above; each must
		 * be changed on its own.
		 */
		public static State fromNativeOrdinal(int theInt) {
			switch (theInt) {
				case -1:
					return ACTIVE;
				case -2:
					return ROLLED_BACK;
				case 0:
					return COMMITTED;
				default:
					throw new IllegalArgumentException("Unexpected native state ordinal: " + theInt);
			}
		}
	}

	/**
	 * Returns the begin timestamp of this transaction.
	 *
	 * @return  The transaction's begin timestamp.
	 */
	long beginTimestamp();

	/**
	 * Returns the commit timestamp of this transaction.
	 *
	 * @return  The transaction's commit timestamp.
	 */
	long commitTimestamp();

	/**
	 * Returns the current state of this transaction.
	 *
	 * @return  The transaction's current state.
	 */
	State currentState();

	/**
	 * Returns the isolation level of this transaction.
	 *
	 * @return  The transaction's isolation level.
	 */
	IsolationLevel isolationLevel();

	/**
	 * Resolves whether modifications of another transaction are visible to this transaction under its isolation level.
	 *
	 * @param   theOther         The other transaction to check visibility of.
	 *
	 * @return  {@code true} if and only if the current transaction can see modifications from the input transaction.
	 */
	boolean canSee(Txn theOther);

	/**
	 * Used to resolve the visibility of two transactions. Given a transaction, t1, this method resolves whether
	 * t1's were committed before this transaction began. If their commit timestamp is greater than the begin timestamp
	 * of this transaction than they occurred simultaneous to their visibility can not be resolved.
	 *
	 * @param   other            Other tx1 to resolve visibility with.
	 *
	 * @return  boolean          True if {@code other} conflicts with {@code this} so that both cannot be allowed to complete; False otherwise.
	 */
	boolean conflicts(Txn other);

	/**
	 * Reports whether this transaction is currently active.
	 *
	 * @return  {@code true} if (and only if) this transaction is currently active.
	 */
	default boolean isActive() {
		// Reflects only this object's own state, not membership in an oracle's active set;
		// ActiveTransactionSet.isActive answers that.
		return currentState() == State.ACTIVE;
	}

	/**
	 * Reports whether this transaction has been committed.
	 *
	 * @return  {@code true} if (and only if) this transaction has been committed.
	 */
	default boolean isCommitted() {
		return currentState() == State.COMMITTED;
	}

	/**
	 * Reports whether this transaction has been rolled-back.
	 *
	 * @return  {@code true} if (and only if) this transaction has been rolled-back.
	 */
	default boolean isRolledback() {
		return currentState() == State.ROLLED_BACK;
	}

	/**
	 * Reports whether this transaction is read-only. If a transaction is read-only then it can not modify any data.
	 * If it attempts to it will be upgraded to read-write.
	 *
	 * @return  True if the transaction is read only; False otherwise.
	 */
	boolean isReadOnly();
}
