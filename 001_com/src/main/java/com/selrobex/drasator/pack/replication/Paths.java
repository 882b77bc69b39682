/*
 * Holds the node paths for shared cluster state, each built by concatenation on one versioned
 * root. Changing CLUSTER_VERSION therefore moves every path at once, and state stored under an
 * earlier root is no longer reached.
 */
package com.selrobex.drasator.pack.replication;

public final class Paths {
	public static final String DRASATOR = "/drasator";

	public static final String CLUSTER_VERSION = "/4.3";

	/**
	 * Resolves to "/drasator/cluster/4.3". For example, MEMBERS is "/drasator/cluster/4.3/members".
	 */
	public static final String DRASATOR_ZK_ROOT = DRASATOR + "/cluster" + CLUSTER_VERSION;

	public static final String DRASATOR_VERSION = DRASATOR_ZK_ROOT + "/drasator_version";

	public static final String MEMBERS = DRASATOR_ZK_ROOT + "/members";

	public static final String DATABASES = DRASATOR_ZK_ROOT + "/databases";

	public static final String ZK_PASSWORD = DRASATOR_ZK_ROOT + "/zkpw";

	/**
	 * Both locks nest here, so ADMIN_LOCK is "/drasator/cluster/4.3/locks/admin".
	 */
	public static final String LOCK_ROOT = DRASATOR_ZK_ROOT + "/locks";

	public static final String ADMIN_LOCK = LOCK_ROOT + "/admin";

	public static final String TXN_LOCK = LOCK_ROOT + "/transaction";

	public static final String STANDBY_NODE_REGISTRY = DRASATOR_ZK_ROOT + "/standby";
}
