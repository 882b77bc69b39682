/*
 * Holds one transaction's UUID, database, user and start time as fixed values behind the TxInfo
 * getters.
 */
package com.selrobex.drasator;

import java.util.UUID;

/**
 * <p>An immutable POJO for a {@link TxInfo}</p>
 */
public class ImmutableTxInfo implements TxInfo {

    private final UUID id;
    private final String db;
    private final String user;
    private final long startTime;

    public ImmutableTxInfo(final UUID theID,
                           final String theDB,
                           final String theUser,
                           final long theStartTime) {
        id = theID;
        db = theDB;
        user = theUser;
        startTime = theStartTime;
    }

    @Override
    public int hashCode() {
        // Only the UUID is hashed. Equal objects always share a UUID, so they also share a hash.
        return id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TxInfo)) {
            return false;
        }

        TxInfo that = (TxInfo) obj;

        // Matches any TxInfo whose four getters agree with this object. This object's db and user
        // are dereferenced, so if either is null, the call throws NullPointerException.
        return id.equals(that.getID()) && db.equals(that.getDB()) && user.equals(that.getUser()) && startTime == that.getStartTime();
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
}
