/*
 * Database type with no members beyond those of the database interface.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.db.Database;

public interface ReplicatedDatabase extends Database {
}
