package com.selrobex.drasator.versioning;

import com.selrobex.drasator.db.ConnectableConnection;

/**
 * A connection giving access to a versioning database.
 */
public interface ConnectableVersioningConnection extends ConnectableConnection {
	/**
	 * Returns the versioning database this connection was created with.
	 */
	VersioningDb getVersioningDb();
}
