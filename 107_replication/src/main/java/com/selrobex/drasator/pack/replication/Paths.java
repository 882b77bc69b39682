/*
 * Absolute ZooKeeper node paths used by the replication code; the three lock paths share one
 * /locks root.
 */
package com.selrobex.drasator.pack.replication;

public final class Paths {

	public static final String PARTICIPANTS = "/participants";

	public static final String TX = "/tx";
	/**
	 * Starts with the TX path plus a further segment, so it lies under the TX node.
	 */
	public static final String TX_IND = "/tx/tx-";

	public static final String TX_WORKERS = "/tx-workers";
	public static final String TX_WORKER = "/worker-";

	public static final String DATABASES = "/databases";

	public static final String CURRENT_COORDINATOR = "/current_coordinator";

	private static final String LOCK_ROOT = "/locks";
	public static final String ADMIN_LOCK = LOCK_ROOT + "/admin";
	public static final String TXN_LOCK = LOCK_ROOT + "/transaction";
	public static final String JOIN_LOCK = LOCK_ROOT + "/join";

}
