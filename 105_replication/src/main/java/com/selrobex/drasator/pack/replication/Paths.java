package com.selrobex.drasator.pack.replication;

/**
 * Defines a simple struct that contains various paths within Zookeeper that are used for things such as locks. Note
 * that these paths are all tied to the cluster version. If we add to or change the schema in Zookeeper this should be
 * bumped in order to avoid inexplicable cluster failures due to trying to run an older version that is no longer
 * compatible.
 */
public final class Paths {

	/**
	 * Cluster version string. This will change in the event that the cluster structure within Zookeeper changes in non
	 * backwards compatible ways. In this case, attempting to run an older version of Drasator would result in the
	 * inexplicable issues given that it will no longer be able to interact with the data in Zookeeper from the new
	 * version.
	 */
	public static final String CLUSTER_VERSION = "/4.3";

	/**
	 * Defines the root zookeeper node. Everything Drasator related that is stored in Zookeeper should be namespaced
	 * beneath this node. Note that this path is dependant on the Cluster version.
	 */
	public static final String DRASATOR_ZK_ROOT = "/drasator/cluster" + CLUSTER_VERSION;

	/**
	 * Each participant's node lives directly under this path, as built by
	 * ZKClient.getParticipantPath, and ZKClient watches this node's children to track membership.
	 */
	public static final String PARTICIPANTS = DRASATOR_ZK_ROOT + "/participants";

	// ZK data
	public static final String TX = DRASATOR_ZK_ROOT + "/tx";
	/**
	 * This is a name prefix beneath TX rather than a node of its own; its full value is
	 * "/drasator/cluster/4.3/tx/tx-".
	 */
	public static final String TX_IND = TX + "/tx-";
	public static final String DATABASES = DRASATOR_ZK_ROOT + "/databases";

	public static final String ZK_PASSWORD = DRASATOR_ZK_ROOT + "/zkpw";

	/**
	 * Every lock path below is built from this root, so changing it moves all locks at once.
	 */
	private static final String LOCK_ROOT = DRASATOR_ZK_ROOT + "/locks";

	public static final String ADMIN_LOCK = LOCK_ROOT + "/admin";

	public static final String ZK_PASSWORD_LOCK = LOCK_ROOT +  "/zkpwlock";

	public static final String TXN_LOCK = LOCK_ROOT + "/transaction";

	public static final String JOIN_LOCK = LOCK_ROOT + "/join";

}
