/*
 * Builds a ClusterState for one participant from a pack, a ZKClient and cluster options.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Options;

/**
 * <p>Factory constructs a {@link ClusterState}</p>
 */
public interface ClusterStateFactory {
	ClusterState create(Pack thePack, Participant theParticipant, ZKClient theZkClient, Options theClusterConfig) throws Exception;
}
