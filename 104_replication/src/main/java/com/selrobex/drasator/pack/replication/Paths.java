/*
 * Holds the ZooKeeper node paths the replication code reads and writes, as string constants; the
 * lock paths sit under /locks.
 */
package com.selrobex.drasator.pack.replication;

/**
 * Paths in the ZooKeeper tree structure.
 *
 */
public final class Paths {

	public static final String PARTICIPANTS = "/participants";

	public static final String TX = "/tx";

	/**
	 * Prefix for transaction node names under TX, giving "/tx/tx-".
	 */
	public static final String TX_IND = TX + "/tx-";

	public static final String DATABASES = "/databases";

	public static final String CURRENT_COORDINATOR = "/current_coordinator";

	private static final String LOCK_ROOT = "/locks";

	public static final String ADMIN_LOCK = "/locks/admin";

	public static final String TXN_LOCK = "/locks/transaction";

	public static final String JOIN_LOCK = "/locks/join";
}
