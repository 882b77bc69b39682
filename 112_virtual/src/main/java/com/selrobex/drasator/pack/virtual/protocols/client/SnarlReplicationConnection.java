/*
 * Replication virtual graph connection built on a SNARL admin connection.
 * ReplicationConnectionView creates it after checking the connection type. Its client factory
 * wraps the inner SNARL client.
 */
package com.selrobex.drasator.pack.virtual.protocols.client;

import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLVirtualGraphAdminClientImpl;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.virtual.AbstractVirtualGraphAdminConnection;
import com.selrobex.drasator.protocols.virtual.VirtualGraphAdminClient;

public final class SnarlReplicationConnection extends AbstractVirtualGraphAdminConnection implements ReplicationVirtualGraphAdminConnection {

    /**
     * Protected, so instances come from this package, in practice from ReplicationConnectionView.
     */
    protected SnarlReplicationConnection(final AdminConnectionImpl theConnection) {
        super(theConnection);
    }

    @Override
    public VirtualGraphAdminClient createVirtualGraphAdminClient(final StatefulAdminClient theClient) {
        // The cast relies on the inner client being a SNARLAdminClient, which canView checked
        // before this connection was built.
        return new ReplicationClient((SNARLAdminClient) theClient.getClient());
    }

    private static class ReplicationClient extends SNARLVirtualGraphAdminClientImpl {
        public ReplicationClient(final SNARLAdminClient theDelegate) {
            super(theDelegate);
        }
    }
}
