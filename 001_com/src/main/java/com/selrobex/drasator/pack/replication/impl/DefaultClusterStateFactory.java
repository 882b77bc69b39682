package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.ClusterStateFactory;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.drasator.pack.replication.ZKClient;

/**
 * <p>Default cluster state factory that creates a {@link ZKClusterState} from the given participant, cluster options
 * and ZooKeeper client.</p>
 *
 */
public class DefaultClusterStateFactory implements ClusterStateFactory {

    /**
     * Each call returns a new ZKClusterState, and nodes are built through a fresh
     * SNARLClusterNodeFactory.
     */
    @Override
    public ClusterState create(Pack thePack, Participant theParticipant, ZKClient theZKClient, Options theClusterOptions) throws Exception {
        return new ZKClusterState(theParticipant, new SNARLClusterNodeFactory(), theClusterOptions, theZKClient);
    }
}
