/*
 * Holds fixed message texts for cluster admin operations that depend on whether the node is a
 * standby.
 */
package com.selrobex.drasator.protocols.http.pack;

public interface HttpClusterAdminMessages {
	public static String OP_STANDBY_NOT_SUPPORTED_ERROR = "Operation not supported for standby nodes" ;
	public static String OP_STANDBY_REQUIRED_ERROR = "Operation only supported for standby nodes" ;
	public static String OP_STANDBY_SYNC_INITIATED = "A sync attempt has been initiated for the node" ;
}
