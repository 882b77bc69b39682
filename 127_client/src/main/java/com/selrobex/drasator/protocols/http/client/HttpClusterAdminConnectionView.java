/*
 * Lets a generic AdminConnection be viewed as a ClusterAdminConnection when it is the HTTP
 * AdminConnectionImpl. canView tests the concrete type and the requested view class, and as
 * repeats that test before wrapping.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;

public final class HttpClusterAdminConnectionView implements AdminConnectionView<AdminConnection, ClusterAdminConnection> {

    @Override
    public ClusterAdminConnection as(final AdminConnection theV) throws View.ViewException {
        if (!canView(theV, ClusterAdminConnection.class)) {
            throw new View.ViewException("Cannot view as a cluster admin connection");
        }

        // Each call builds a new wrapper and client; the cast cannot fail because canView passed.
        return new HttpClusterAdminConnection((AdminConnectionImpl) theV);
    }

    @Override
    public boolean canView(final AdminConnection theAdminConnection, final Class<ClusterAdminConnection> theView) {
        // A null connection fails isInstance, so canView is false and as throws ViewException.
        return AdminConnection.class.isInstance(theAdminConnection)
               && AdminConnectionImpl.class.isInstance(theAdminConnection)
               && ClusterAdminConnection.class.isAssignableFrom(theView);
    }
}
