package com.selrobex.drasator.pack.replication;

/**
 * Callback for when the coordinator changes
 *
 */
public interface CoordinatorChangeListener {

	/**
	 * NotACluster ignores registrations, so this is never called outside a cluster.
	 */
	void becameCoordinator();
}
