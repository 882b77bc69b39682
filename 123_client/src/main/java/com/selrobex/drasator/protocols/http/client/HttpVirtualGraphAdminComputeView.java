/*
 * Adapts a generic admin connection to the compute admin interface for the HTTP client. as first
 * checks canView, then wraps the connection in HttpComputeAdminConnectionImpl, so only
 * AdminConnectionImpl instances are accepted and any other connection gets a ViewException.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.virtual.api.admin.ComputeAdminConnection;

public class HttpVirtualGraphAdminComputeView implements AdminConnectionView<AdminConnection, ComputeAdminConnection> {

    @Override
    public ComputeAdminConnection as(final AdminConnection theV) throws View.ViewException {
        if (!canView(theV, ComputeAdminConnection.class)) {
            throw new View.ViewException("Cannot view as an R2RML admin connection");
        }

        return new HttpComputeAdminConnectionImpl((AdminConnectionImpl)theV);
    }

    @Override
    public boolean canView(AdminConnection theAdminConnection, Class<ComputeAdminConnection> theView) {
        // The requested type may be ComputeAdminConnection itself or any subtype of it.
        return AdminConnectionImpl.class.isInstance(theAdminConnection) && ComputeAdminConnection.class.isAssignableFrom(theView);
    }
}
