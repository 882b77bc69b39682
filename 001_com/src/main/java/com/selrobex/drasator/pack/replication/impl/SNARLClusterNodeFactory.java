/*
 * Creates a new SNARLClusterNode for the given participant and cluster state on every call.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Participant;

public class SNARLClusterNodeFactory implements ClusterNodeFactory {
	@Override
	public ClusterNode createNode(final ClusterState theState, final Participant theParticipant) throws Exception {
		return new SNARLClusterNode(theState, theParticipant);
	}
}
