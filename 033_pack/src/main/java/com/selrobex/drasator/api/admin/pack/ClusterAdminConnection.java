package com.selrobex.drasator.api.admin.pack;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Cluster admin connection interface extends the AdminConnection with additional methods for cluster administration.
 */
public interface ClusterAdminConnection extends AdminConnection {

	/**
	 * Get a list of node addresses in the current cluster.
	 * 
	 * @return List<String>
	 */
	List<String> getNodes() throws DrasatorException;

	/**
	 * Shutdown the entire cluster.
	 */
	void shutdownAll() throws DrasatorException;
	
	
	/**
	 * Get a list of the current status for each node in the cluster, using empty options.
	 *
	 * @return Assembles a ClusterNodeStatus for every node in the cluster and returns in a list.
	 */
	@Deprecated
	default List<ClusterNodeStatus> currentPackStatus() throws DrasatorException {
		// Passes Options.empty() so the deprecated no-argument form behaves like the overload with
		// no request options set. Implementations therefore only need to supply the Options
		// overload.
		return currentPackStatus(Options.empty());
	}

	/**
	 * Get a list of the current status for each node in the cluster.
	 *
	 * @param theOptions optional values for the request
	 * @return Assembles a ClusterNodeStatus for every node in the cluster and returns in a list.
	 */
	List<ClusterNodeStatus> currentPackStatus(Options theOptions) throws DrasatorException;

	/**
	 * Retrieve the standby node state.
	 * 
	 * @return StandbyNodeState
	 * @throws DrasatorException
	 */
	StandbyNodeState standbyState() throws DrasatorException;

	/**
	 * Instructs this standby node to join its cluster as a full node.
	 *
	 * @throws DrasatorException if the node is not a standby node or the request fails
	 */
	void standbyJoin() throws DrasatorException;

	/**
	 * Get current Standby node status.
	 *
	 * @return returns the status of the current standby node.
	 * @throws DrasatorException if the status cannot be retrieved.
	 */
	StandbyNodeStatus standbyStatus() throws DrasatorException;
	
	/**
	 * Sets or removes the pause flag.
	 * @param thePause boolean
	 * @throws DrasatorException
	 */
	void setPause(final boolean thePause) throws DrasatorException;

	/**
	 * Remove a member from the list of standby members.
	 *
	 * @param theStandbyMember the standby member to remove.
	 */
	void removeStandbyMember(String theStandbyMember);

	/**
	 * List all of the known standby members.
	 *
	 * @return A set of cluster member names.
	 */
	Set<String> listStandbyMembers();
	
	/**
	 * Generate a cluster wide diagnostic bundle containing reports as defined by theDiagnosticsReport
	 * 
	 * @param theDiagnosticsReport DiagnosticsReport - report identifier
	 * @return File
	 */
	File generateClusterDiagnosticReport(final DiagnosticsReport theDiagnosticsReport);
	
	/**
	 * Start cluster read only
	 * @return String
	 */
	String readOnlyStart();
	
	/**
	 * Stop cluster read only
	 * @return String
	 */
	String readOnlyStop();
	
	/**
	 * Attempt a cluster-wide sync.
	 */
	String attemptSync()  throws DrasatorException;
	
	/**
	 * Forcibly repair zookeeper
	 * 
	 * @return String
	 */
	String repairZk();
}
