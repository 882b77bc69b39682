package com.selrobex.drasator.api.admin.pack;

/**
 * The Membership Role of a single server node.
 */
public enum ClusterNodeRole {
	/**
	 * These names must match the strings ClusterNodeStatus parses with valueOf.
	 */
	COORDINATOR,   // This node is the coordinator of the cluster
	PARTICIPANT,   // This node is an ordinary member
	STANDBY,		// This node is a standby node
	READ_REPLICA; // This node is a read replica
}
