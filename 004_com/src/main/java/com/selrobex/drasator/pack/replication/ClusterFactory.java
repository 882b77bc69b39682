package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;

/**
 * Creates a cluster using a user provided config.
 */
public interface ClusterFactory {

    /**
     * Creates a cluster using drasator configuration.
     * @param theConfig the drasator configuration to pass down for construction.
     */
    Cluster getCluster(DrasatorConfiguration theConfig, Options theOptions, String theDbName) throws DrasatorException;

}
