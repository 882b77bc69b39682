package com.selrobex.drasator.api.admin.pack;

/**
 * The Membership Type of a single server node.
 */
public enum ClusterNodeType {
	/**
	 * These names must match the strings ClusterNodeStatus parses with valueOf.
	 */
	FULL,   // This node is in the normal group of cluster nodes
	STANDBY, // This node is a standby node
	READ_REPLICA, // This node is a read replica node
        ENDPOINT; // This node is an endpoint
}
