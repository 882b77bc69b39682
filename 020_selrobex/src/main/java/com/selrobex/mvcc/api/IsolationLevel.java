/*
 * Isolation levels, each paired with the integer code used natively. fromNativeOrdinal maps a code
 * back to its level.
 */
package com.selrobex.mvcc.api;

public enum IsolationLevel {
    READ_UNCOMMITTED(0),
    READ_COMMITTED(1),
    SNAPSHOT_ISOLATION(2);

    /**
     * The "code" used to identify this level natively
     */
    private final int nativeOrdinal;

    /**
     * Constructor for the default "values"
     */
    IsolationLevel(final int theNativeOrdinal) {
        nativeOrdinal = theNativeOrdinal;
    }

    public int nativeOrdinal() {
        return nativeOrdinal;
    }

    /**
     * Checks each level's code in turn, so 1 gives READ_COMMITTED, while an unknown code such as 3
     * throws IllegalArgumentException.
     */
    public static IsolationLevel fromNativeOrdinal(int theInt) {
        if (theInt == READ_UNCOMMITTED.nativeOrdinal) {
            return READ_UNCOMMITTED;
        }
        else if (theInt == READ_COMMITTED.nativeOrdinal) {
            return READ_COMMITTED;
        }
        else if (theInt == SNAPSHOT_ISOLATION.nativeOrdinal) {
            return SNAPSHOT_ISOLATION;
        }
        else {
            throw new IllegalArgumentException("Unexpected native ordinal: " + theInt);
        }
    }
}
