/*
 * Contract for a step that upgrades the security index, through a connection, from one version
 * number to another.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.security.DrasatorSecurityException;

public interface SecurityIndexMigrator {

	public void migrate(IndexConnection theConnection) throws DrasatorSecurityException;

	public int getFromVersion();

	public int getToVersion();
}
