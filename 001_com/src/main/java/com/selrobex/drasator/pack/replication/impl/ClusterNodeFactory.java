/*
 * Builds a ClusterNode for a Participant in the given ClusterState; an implementation may fail
 * with any Exception.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Participant;

public interface ClusterNodeFactory {

	public ClusterNode createNode(ClusterState theClusterState, Participant theNode) throws Exception;
}
