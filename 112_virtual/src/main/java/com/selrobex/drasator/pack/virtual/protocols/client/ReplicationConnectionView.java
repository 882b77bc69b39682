/*
 * Turns a generic admin connection into a replication virtual graph admin connection. The
 * conversion is allowed only for SNARL-backed connections.
 */
package com.selrobex.drasator.pack.virtual.protocols.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

public final class ReplicationConnectionView implements AdminConnectionView<AdminConnection, ReplicationVirtualGraphAdminConnection> {
    @Override
    public ReplicationVirtualGraphAdminConnection as(final AdminConnection theV) throws View.ViewException {
        // Checking canView first means the cast below is only reached for an AdminConnectionImpl.
        if (!canView(theV, ReplicationVirtualGraphAdminConnection.class)) {
            throw new View.ViewException("Cannot view as virtual graph replication connection");
        }

        return new SnarlReplicationConnection((AdminConnectionImpl)theV);
    }

    @Override
    public boolean canView(final AdminConnection theAdminConnection, final Class<ReplicationVirtualGraphAdminConnection> theView) {
        // A null connection fails the first isInstance test, so canView returns false. The view
        // class must also be assignable to the replication connection type.
        return AdminConnection.class.isInstance(theAdminConnection)
               && AdminConnectionImpl.class.isInstance(theAdminConnection)
               && ((AdminConnectionImpl) theAdminConnection).getClient().getClient() instanceof SNARLAdminClient
               && ReplicationVirtualGraphAdminConnection.class.isAssignableFrom(theView);
    }
}
