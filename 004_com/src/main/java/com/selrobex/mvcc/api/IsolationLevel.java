/*
 * Maps each isolation level to a fixed integer code and back. fromNativeOrdinal checks the codes
 * 0, 1 and 2 in turn and throws IllegalArgumentException for any other integer.
 */
package com.selrobex.mvcc.api;

public enum IsolationLevel {

	READ_UNCOMMITTED(0),
	READ_COMMITTED(1),
	SNAPSHOT_ISOLATION(2);

	private final int nativeOrdinal;

	IsolationLevel(int theNativeOrdinal) {
		nativeOrdinal = theNativeOrdinal;
	}

	public int nativeOrdinal() {
		return nativeOrdinal;
	}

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
