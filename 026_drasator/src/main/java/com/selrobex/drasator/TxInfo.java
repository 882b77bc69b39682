/*
 * A read-only view of a transaction: its UUID, database, user and start time.
 */
package com.selrobex.drasator;

import java.util.UUID;

public interface TxInfo {

    UUID getID();

    String getDB();

    String getUser();

    long getStartTime();
}
