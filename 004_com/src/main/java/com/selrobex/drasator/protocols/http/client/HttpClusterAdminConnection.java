/*
 * Provides the ClusterAdminConnection view of an admin connection. General connection calls go to
 * the wrapped AdminConnectionImpl through DelegatingAdminConnection. The three cluster methods
 * forward to an HttpClusterAdminClientImpl built on that connection's own HTTP client, so both
 * paths share one client.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;

import java.util.List;

public final class HttpClusterAdminConnection extends DelegatingAdminConnection implements ClusterAdminConnection {
    private final HttpClusterAdminClient mClusterAdminClient;

    /**
     * Protected in a final class, so only code in this package can create it. The cluster client
     * is built once here and reused by every cluster call below.
     */
    protected HttpClusterAdminConnection(AdminConnectionImpl theConnection) {
        super(theConnection);
        mClusterAdminClient = new HttpClusterAdminClientImpl(theConnection.getClient());
    }

    @Override
    public List<String> getNodes() throws DrasatorException {
        return mClusterAdminClient.getNodes();
    }

    @Override
    public void shutdownAll() throws DrasatorException {
        mClusterAdminClient.shutdownAll();
    }

    @Override
    public List<ClusterNodeStatus> currentPackStatus() throws DrasatorException {
        return mClusterAdminClient.currentPackStatus();
    }
}
