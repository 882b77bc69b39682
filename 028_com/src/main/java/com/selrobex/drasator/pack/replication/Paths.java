/*
 * Holds the node paths of the cluster's coordination tree, all under one root that includes the
 * cluster version, so each cluster version keeps its nodes apart.
 */
package com.selrobex.drasator.pack.replication;

public final class Paths {
	public static final String CLUSTER_VERSION = "/4.3";
	/**
	 * This resolves to "/drasator/cluster/4.3", and every other path adds one or more segments to
	 * it.
	 */
	public static final String DRASATOR_ZK_ROOT = "/drasator/cluster" + CLUSTER_VERSION;
	public static final String MEMBERS = DRASATOR_ZK_ROOT + "/members";
	public static final String DATABASES = DRASATOR_ZK_ROOT + "/databases";
	public static final String ZK_PASSWORD = DRASATOR_ZK_ROOT + "/zkpw";
	/**
	 * The lock root is private; only the three lock paths built from it are exposed.
	 */
	private static final String LOCK_ROOT = DRASATOR_ZK_ROOT + "/locks";
	/**
	 * Example: "/drasator/cluster/4.3/locks/admin".
	 */
	public static final String ADMIN_LOCK = LOCK_ROOT + "/admin";
	public static final String ZK_PASSWORD_LOCK = LOCK_ROOT + "/zkpwlock";
	public static final String TXN_LOCK = LOCK_ROOT + "/transaction";
	public static final String VIRTUAL_GRAPHS = DRASATOR_ZK_ROOT + "/virtual_graphs";
	/**
	 * The three cache paths share one "/cache" parent under the root.
	 */
	public static final String CACHE_TARGETS = DRASATOR_ZK_ROOT + "/cache/targets";
	public static final String CACHE_GRAPHS = DRASATOR_ZK_ROOT + "/cache/graphs";
	public static final String CACHE_QUERIES = DRASATOR_ZK_ROOT + "/cache/queries";
	public static final String STANDBY_NODE_REGISTRY = DRASATOR_ZK_ROOT + "/standby";
}
