package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;

/**
 * Basic implementation of the {@link Txn} interface.
 *
 */
public class TxnImpl implements Txn {

	private final long beginTimestamp;
	private final long commitTimestamp;
	private final IsolationLevel mIsolationLevel;
	private final State currentState;
	/**
	 * The only mutable field, volatile so an upgrade is seen by other threads. State is final:
	 * commit and rollback never change a TxnImpl; the oracle drops it from activeTxns instead.
	 */
	private volatile boolean isReadOnly;

	public TxnImpl(long theBeginTimestamp, long theCommitTimestamp, IsolationLevel theIsolationLevel, State theCurrentState, boolean theIsReadOnly) {
		beginTimestamp = theBeginTimestamp;
		commitTimestamp = theCommitTimestamp;
		mIsolationLevel = theIsolationLevel;
		currentState = theCurrentState;
		isReadOnly = theIsReadOnly;
	}

	public TxnImpl(long theBeginTimestamp, long commitTimestamp, State theCurrentState, boolean theIsReadOnly) {
		this(theBeginTimestamp, commitTimestamp, IsolationLevel.SNAPSHOT_ISOLATION, theCurrentState, theIsReadOnly);
	}

	public TxnImpl(long theBeginTimestamp, IsolationLevel theIsolationLevel, State theCurrentState, boolean theIsReadOnly) {
		this(theBeginTimestamp, -1, theIsolationLevel, theCurrentState, theIsReadOnly);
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
	public boolean canSee(Txn theOther) {
		if (this.equals(theOther)) {
			return true;
		}
		else if (theOther.isRolledback()) {
			return false;
		}
		else {
			switch (mIsolationLevel) {
				case READ_UNCOMMITTED:
					// Read uncommitted can read everything that isn't rolled back.
					return true;
				case READ_COMMITTED:
					// Read committed can see everything that's committed.
					return theOther.isCommitted();
				// Serializable reads use the strictest serializability currently defined in
				// the system, which is currently snapshot isolation. A transaction sees
				// all, and only, the transactions which were committed previous to its
				// beginning.
				case SNAPSHOT_ISOLATION:
				default:
					// Example: begin 10 sees a commit at 10 but not one at 11.
					return theOther.isCommitted() && theOther.commitTimestamp() <= beginTimestamp;
			}
		}
	}

	@Override
	public boolean conflicts(Txn theOther) {
		if (this.equals(theOther)) {
			return false;
		}
		else if (theOther.isRolledback()) {
			return false;
		}
		else {
			if (theOther.isCommitted()) {
				// Example: begin 10 conflicts with a commit at 12 but not at 8; a still-active
				// other always conflicts.
				return theOther.commitTimestamp() > beginTimestamp;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		return isReadOnly;
	}

	void upgradeToWritable() {
		this.isReadOnly = false;
	}

	@Override
	public boolean equals(Object atheO) {
		if (this == atheO) {
			return true;
		}
		if (!(atheO instanceof Txn)) {
			return false;
		}

		Txn aaBaseTxn = (Txn) atheO;

		// Only the begin timestamp counts. A store record and the in-memory instance for the same
		// transaction are equal even if state, level or writability differ.
		return beginTimestamp == aaBaseTxn.beginTimestamp();
	}

	@Override
	public int hashCode() {
		// Same value as Long.hashCode of the begin timestamp, consistent with equals.
		return (int) (beginTimestamp ^ (beginTimestamp >>> 32));
	}

	@Override
	public String toString() {
		// Staying basically true to the 'original' notation of [txBegin, txCommit), with a notation change to mark these as read-only/writable
		return (isReadOnly ? "ReadOnlyTxn[" : "WritableTxn[")+ beginTimestamp + "," + commitTimestamp + "): " + mIsolationLevel;
	}
}
