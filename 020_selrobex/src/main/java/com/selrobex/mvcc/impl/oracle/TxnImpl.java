/*
 * Represents one MVCC transaction by its begin timestamp, its commit timestamp (-1 when built
 * without one), its isolation level, a fixed state and a writable flag. canSee decides whether
 * another transaction's changes are visible under this transaction's isolation level. conflicts
 * decides whether another transaction clashes with this one. Both methods treat the transaction
 * itself and rolled-back transactions as special cases. Equality and hashing use the begin
 * timestamp alone.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;

public class TxnImpl implements Txn {

	private final long beginTimestamp;
	private final long commitTimestamp;
	private final IsolationLevel mIsolationLevel;
	private final State currentState;

	/**
	 * Volatile because upgradeToWritable may flip it from another thread; after construction it
	 * only changes from false to true.
	 */
	private volatile boolean isWritable;

	public TxnImpl(long theBeginTimestamp, long theCommitTimestamp, IsolationLevel theIsolationLevel, State theCurrentState, boolean theIsWritable) {
		beginTimestamp = theBeginTimestamp;
		commitTimestamp = theCommitTimestamp;
		mIsolationLevel = theIsolationLevel;
		currentState = theCurrentState;
		isWritable = theIsWritable;
	}

	public TxnImpl(long theBeginTimestamp, long commitTimestamp, State theCurrentState, boolean theIsWritable) {
		this(theBeginTimestamp, commitTimestamp, IsolationLevel.SNAPSHOT_ISOLATION, theCurrentState, theIsWritable);
	}

	public TxnImpl(long theBeginTimestamp, IsolationLevel theIsolationLevel, State theCurrentState, boolean theIsWritable) {
		this(theBeginTimestamp, -1, theIsolationLevel, theCurrentState, theIsWritable);
	}

	@Override
	public long beginTimestamp() {
		return beginTimestamp;
	}

	@Override
	public long commitTimestamp() {
		return commitTimestamp;
	}

	@Override
	public State currentState() {
		return currentState;
	}

	@Override
	public IsolationLevel isolationLevel() {
		return mIsolationLevel;
	}

	@Override
	public boolean canSee(Txn other) {
		if (equals(other)) {
			return true;
		}

		if (other.isRolledback()) {
			return false;
		}

		switch (mIsolationLevel) {
			case READ_UNCOMMITTED:
				return true;
			case READ_COMMITTED:
				return other.isCommitted();
			default:
				// Under snapshot or any other level, only commits at or before this transaction's
				// begin are seen: a begin of 10 sees a commit at 8 or 10 but not one at 12.
				return other.isCommitted() && other.commitTimestamp() <= beginTimestamp;
		}
	}

	@Override
	public boolean conflicts(Txn other) {
		if (equals(other)) {
			return false;
		}

		if (other.isRolledback()) {
			return false;
		}

		if (other.isCommitted()) {
			// A commit after this transaction began is a conflict: a begin of 10 conflicts with a
			// commit at 12 but not with one at 8.
			return other.commitTimestamp() > beginTimestamp;
		}

		// if the other is not committed and it is not this txn
		// then conflict
		return true;
	}

	@Override
	public boolean isWritable() {
		return isWritable;
	}

	void upgradeToWritable() {
		isWritable = true;
	}

	@Override
	public boolean equals(final Object atheO) {
		if (this == atheO) {
			return true;
		}

		if (!(atheO instanceof Txn)) {
			return false;
		}

		Txn aaBaseTxn = (Txn) atheO;
		return beginTimestamp == aaBaseTxn.beginTimestamp();
	}

	@Override
	public int hashCode() {
		return (int) (beginTimestamp ^ (beginTimestamp >>> 32));
	}

	@Override
	public String toString() {
		return (isWritable ? "WritableTxn[" : "ReadOnlyTxn[") + beginTimestamp + "," + commitTimestamp + "): " + mIsolationLevel;
	}
}
