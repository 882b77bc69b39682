/*
 * Holds a transaction's ID, database, user and start time in final fields set once by the
 * constructor, with no checks on the values passed in.
 */
package com.selrobex.drasator;

import java.util.UUID;

/**
 * a basic implementation of {@link TxInfo}
 *
 */
public class ImmutableTxInfo implements TxInfo {
    private final UUID id;
    private final String db;
    private final String user;
    private final long startTime;

    public ImmutableTxInfo(UUID theID, String theDB, String theUser, long theStartTime) {
        id = theID;
        db = theDB;
        user = theUser;
        startTime = theStartTime;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Accepts any TxInfo implementation and compares all four values through its getters; the
        // hash uses only the ID, which equal objects share.
        if (!(obj instanceof TxInfo)) return false;
        TxInfo that = (TxInfo)obj;

        return id.equals(that.getID()) && db.equals(that.getDB()) && user.equals(that.getUser())
               && startTime == that.getStartTime();
    }

    @Override
    public UUID getID() {
        return id;
    }

    @Override
    public String getDB() {
        return this.db;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }
}
