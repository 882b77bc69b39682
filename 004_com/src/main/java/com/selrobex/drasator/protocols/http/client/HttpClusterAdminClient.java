/*
 * Adds three cluster-level calls to the HTTP admin client contract; HttpClusterAdminClientImpl
 * implements them.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;

import java.util.List;

public interface HttpClusterAdminClient extends HttpAdminClient {
    List<String> getNodes();

    void shutdownAll();

    List<ClusterNodeStatus> currentPackStatus();
}
