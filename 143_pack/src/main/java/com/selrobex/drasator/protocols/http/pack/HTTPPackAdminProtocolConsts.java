/*
 * Defines relative path names for cluster admin HTTP requests; most are built by appending a
 * sub-path to the shared cluster segment, so changing that one value moves all of them together.
 */
package com.selrobex.drasator.protocols.http.pack;

import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;

/**
 * Fields in an interface are implicitly public, static and final, and this interface also inherits
 * the base admin names.
 */
public interface HTTPPackAdminProtocolConsts extends HTTPAdminProtocolConsts {
	/*
	 * direct paths
	 */
	String CLUSTER = "cluster";
	String NODES = "nodes";
	/**
	 * Example: this resolves at compile time to cluster/coordinator.
	 */
	String COORDINATOR = CLUSTER + "/coordinator";
	String CLUSTER_STATUS = CLUSTER + "/status";
	
	String STANDBY_JOIN = CLUSTER + "/standby/join";
	String STANDBY_PAUSE = CLUSTER + "/standby/pause";
	String STANDBY_STATUS = CLUSTER + "/standby/status";
	String STANDBY_LIST = CLUSTER + "/standby/registry";
	String STANDBY_ATTEMPT_SYNC = CLUSTER + "/standby/attemptSync";

	/**
	 * Unlike most paths here, this carries no cluster prefix.
	 */
	String OP_SHUTDOWN_ALL = "shutdownAll";

	String CLUSTER_DIAGNOSTICS = CLUSTER + "/diagnostics";

	String READONLY = CLUSTER + "/readonly";

	String REPAIR_ZK = CLUSTER + "/repairZk";

	String DATABASE_TRANSACTIONS = CLUSTER + "/dbtransactions";
	
	String LOCAL_DATABASE_TRANSACTIONS = CLUSTER + "/localDbTransactions";

	String READREPLICA = CLUSTER + "/readreplica";
	
	String SET_SYSTEM_INFO_KEY = CLUSTER + "/systemvars";
}
