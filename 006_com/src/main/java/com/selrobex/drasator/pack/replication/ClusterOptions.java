package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;

import java.util.concurrent.TimeUnit;

/**
 * System level options associated with {@link com.selrobex.drasator.pack.replication.Cluster}
 */
public interface ClusterOptions {

	/**
	 * The transaction timeouts for the cluster, 5 minutes by default
	 */
	public static final Option<TxTimeouts> TX_TIMEOUTS = Option.create("timeouts",
	                                                                   TxTimeouts.builder(TimeUnit.MINUTES.toMillis(5)).build());

	/**
	 * The name/id of the cluster
	 */
	public static final Option<String> CLUSTER_ID = Option.create("cluster-id", "cluster");

	/**
	 * The cluster token
	 */
	public static final Option<String> CLUSTER_TOKEN = Option.create("cluster-token", "admin");


}
