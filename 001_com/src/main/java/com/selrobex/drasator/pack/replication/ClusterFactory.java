package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyManager;

/**
 * A factory for clusters.
 */
public interface ClusterFactory {

    /**
     * @param theStrategyManager the {@link StrategyManager} that is exposed to the cluster
     * @param theKernel the kernel to use when creating a cluster for managing databases.
     * @param theConfig the configuration to use for the cluster
     * @param theClusterId the unique identifier to use for the cluster.
     *
     * @return a new cluster instance.
     */
    Cluster getCluster(final StrategyManager theStrategyManager, final Kernel theKernel, final Options theConfig, final String theClusterId) throws DrasatorException;
}
