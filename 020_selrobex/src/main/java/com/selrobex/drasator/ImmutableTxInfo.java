/*
 * Stores a fixed snapshot of a transaction's identifier, database, user, start time and status.
 */
package com.selrobex.drasator;

import java.util.UUID;

public class ImmutableTxInfo implements TxInfo {

	private final UUID id;
	private final String db;
	private final String user;
	private final long startTime;
	private final TxStatus status;

	public ImmutableTxInfo(final UUID theID, final String theDB, final String theUser, final long theStartTime, final TxStatus theStatus) {
		id = theID;
		db = theDB;
		user = theUser;
		startTime = theStartTime;
		status = theStatus;
	}

	@Override
	public int hashCode() {
		// Uses only the id, which equals always compares, so equal objects have equal hashes.
		return id.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}

		// Accepts any TxInfo implementation, not just this class.
		if (!(obj instanceof TxInfo)) {
			return false;
		}

		final TxInfo that = (TxInfo) obj;

		// Status is not compared, so two snapshots of the same transaction in different states are
		// equal.
		return id.equals(that.getID())
			&& db.equals(that.getDB())
			&& user.equals(that.getUser())
			&& startTime == that.getStartTime();
	}

	@Override
	public UUID getID() {
		return id;
	}

	@Override
	public String getDB() {
		return db;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public TxStatus getStatus() {
		return status;
	}
}
