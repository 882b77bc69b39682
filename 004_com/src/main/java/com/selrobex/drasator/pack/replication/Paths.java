package com.selrobex.drasator.pack.replication;

/**
 * Basic paths for different roots
 * 
 */
public final class Paths {

	/**
	 * Every path below nests under this segment, so changing it moves all members, databases,
	 * locks and caches to a fresh tree.
	 */
	public static final String CLUSTER_VERSION = "/4.3";

	public static final String	DRASATOR_ZK_ROOT	        = "/drasator/cluster"			+ CLUSTER_VERSION;

	/**
	 * MEMBERS, for example, resolves to "/drasator/cluster/4.3/members".
	 */
	public static final String	MEMBERS			        = DRASATOR_ZK_ROOT 			    + "/members";
	public static final String	DATABASES		        = DRASATOR_ZK_ROOT	 			+ "/databases";
	public static final String	ZK_PASSWORD				= DRASATOR_ZK_ROOT				+ "/zkpw";

	
	/**
	 * Private, so locks are reached only through the named lock paths below.
	 */
	private static final String LOCK_ROOT				= DRASATOR_ZK_ROOT				+ "/locks";

	/** Lock used for all admin operations */
	public static final String	ADMIN_LOCK				= LOCK_ROOT						+ "/admin";
	/** Lock used for updating the ZooKeeper password */
	public static final String	ZK_PASSWORD_LOCK		= LOCK_ROOT						+ "/zkpwlock";
	/** Lock used for database transactions */
	public static final String	TXN_LOCK				= LOCK_ROOT						+ "/transaction";

	/** Virtual graph cache for all members of the cluster */
	public static final String	VIRTUAL_GRAPHS			= DRASATOR_ZK_ROOT				+ "/virtual_graphs";

	public static final String	CACHE_TARGETS			= DRASATOR_ZK_ROOT				+ "/cache/targets";

	public static final String CACHE_GRAPHS			= DRASATOR_ZK_ROOT				+ "/cache/graphs";
	public static final String CACHE_QUERIES		= DRASATOR_ZK_ROOT				+ "/cache/queries";

}
