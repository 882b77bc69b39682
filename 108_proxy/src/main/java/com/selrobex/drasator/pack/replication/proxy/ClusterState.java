/*
 * Supplies the coordinator for write routing and the participant list used to cap connect retries.
 */
package com.selrobex.drasator.pack.replication.proxy;

import java.util.List;

public interface ClusterState {

	Participant getCoordinator();

	List<Participant> getParticipants();
}
