/*
 * Defines the path and operation-name strings for the pack admin HTTP endpoint, adding cluster
 * paths to the inherited constants.
 */
package com.selrobex.drasator.protocols.http.pack;

import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;

/**
 * HTTP constants for the endpoint
 *
 */
public interface HTTPPackAdminProtocolConsts extends HTTPAdminProtocolConsts {

    String CLUSTER = "cluster";

    String NODES = "nodes";

    /**
     * Derived from CLUSTER, giving "cluster/coordinator", so renaming CLUSTER also moves this path
     * and the status path.
     */
    String COORDINATOR = CLUSTER + "/coordinator";

    String CLUSTER_STATUS = CLUSTER + "/status";

    String OP_SHUTDOWN_ALL = "shutdownAll";

}
