/*
 * Builds in-process cluster nodes from two registries keyed by participant id, one for databases
 * and one for kernels. Register both before calling createNode for an id: createNode only looks
 * them up and passes on whatever it finds, including null.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.google.common.collect.Maps;

import java.util.Map;

public class JVMClusterNodeFactory implements ClusterNodeFactory {

    private final Map<String, RemoteDatabase> mClusterNodeMap = Maps.newHashMap();
    private final Map<String, RemoteKernel> mKernelMap = Maps.newHashMap();

    public void registerDatabase(final String theId, final RemoteDatabase theNode) {
        // Registering the same id again replaces the earlier entry.
        mClusterNodeMap.put(theId, theNode);
    }

    public void registerKernel(final String theId, final RemoteKernel theKernel) {
        mKernelMap.put(theId, theKernel);
    }

    @Override
    public ClusterNode createNode(final String theParticipantID) {
        return new JVMClusterNode(mClusterNodeMap.get(theParticipantID), mKernelMap.get(theParticipantID), theParticipantID);
    }
}
