/*
 * Read-only view of a transaction's id, database, user, start time and status.
 */
package com.selrobex.drasator;

import java.util.UUID;

public interface TxInfo {

    public UUID getID();
    public String getDB();
    public String getUser();
    public long getStartTime();
    public TxStatus getStatus();
}
