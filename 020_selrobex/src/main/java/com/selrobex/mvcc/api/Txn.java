package com.selrobex.mvcc.api;

/**
 * <p>A representation of the attributes related to a transaction.  This includes its
 * timestamp, state and isolation level.</p>
 *
 *
 */
public interface Txn {

    /**
     * The state of a transaction.
     *
     */
    enum State {

        /**
         * Transaction has been started, but not completed yet.
         */
        ACTIVE((byte) -127),

        /**
         * Transaction has been rolled back.
         */
        ROLLED_BACK((byte) -126),

        /**
         * Transaction has been committed.
         */
        COMMITTED((byte) 0);

        /**
         * The "code" used to identify this state in its serialized form
         */
        private final byte code;

        /**
         * Constructor for the default "values"
         *
         * @param theCode The single-byte code for the state.
         */
        State(final byte theCode) {
            // Serialized codes are single bytes: ACTIVE is -127, ROLLED_BACK is -126 and COMMITTED
            // is 0. decode() must be kept in step with them.
            code = theCode;
        }

        public byte code() {
            return code;
        }

        /**
         * Reads exactly one byte at offset. An unknown byte throws IllegalStateException. An
         * offset outside the array throws ArrayIndexOutOfBoundsException.
         */
        public static State decode(byte[] bytes, int offset) {
            switch(bytes[offset]) {
                case -127:
                    return ACTIVE;
                case -126:
                    return ROLLED_BACK;
                case 0:
                    return COMMITTED;
                default:
                    throw new IllegalStateException("Unknown transaction state: " + bytes[offset]);
            }
        }

        /**
         * Native ordinals differ from the byte codes. ACTIVE is -1 here but -127 as a code, so the
         * two mappings cannot be used interchangeably.
         */
        public static State fromNativeOrdinal(int theInt) {
            switch (theInt) {
                case -2: return ROLLED_BACK;
                case -1: return ACTIVE;
                case 0: return COMMITTED;
                default: throw new IllegalArgumentException("Unexpected native state ordinal: " + theInt);
            }
        }
    }

    /**
     * Beginning timestamp of a transaction.
     *
     * @return The beginning timestamp of the transaction.
     */
    long beginTimestamp();

    /**
     * Commit timestamp of the transaction.
     *
     * @return The commit timestamp of the transaction.
     */
    long commitTimestamp();

    /**
     * The current state of the transaction, indicated whether it is active, committed, or
     * rolledback (aborted).
     *
     * @return See brief.
     */
    State currentState();

    /**
     * The isolation level of the transaction.
     *
     * @return See brief.
     */
    IsolationLevel isolationLevel();

    /**
     * Check if this transaction should be considered visible by the given transaction.
     *
     * @param theVisibilityTxn The transaction which would consider this transaction
     *                         possibly visible from a data object.
     * @return See brief.
     */
    boolean canSee(Txn theVisibilityTxn);

    /**
     * Check if this transaction conflicts with another transaction.
     *
     * @param theInfo The base transaction you'd like to see if there's a conflict with.
     * @return See brief.
     */
    boolean conflicts(Txn theInfo);

    /**
     * These helpers derive only from currentState(). For any state, exactly one of the three is
     * true.
     */
    default boolean isActive() {
        return currentState() == Txn.State.ACTIVE;
    }


    default boolean isCommitted() {
        return currentState() == Txn.State.COMMITTED;
    }

    default boolean isRolledback() {
        return currentState() == Txn.State.ROLLED_BACK;
    }

    /**
     * Returns true if the transaction is allowed to write.
     *
     * @return True if you're allowed to write, false if this is a read-only transaction.
     */
    boolean isWritable();
}
