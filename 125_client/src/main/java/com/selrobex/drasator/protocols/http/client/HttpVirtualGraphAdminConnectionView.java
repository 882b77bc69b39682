/*
 * Turns a generic admin connection into the virtual-graph admin API by wrapping it, and accepts
 * only the HTTP AdminConnectionImpl; as() runs canView() first and throws ViewException for
 * anything else.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

public class HttpVirtualGraphAdminConnectionView implements AdminConnectionView<AdminConnection, VirtualGraphAdminConnection> {

    @Override
    public VirtualGraphAdminConnection as(AdminConnection theV) throws View.ViewException {
        if (!canView(theV, VirtualGraphAdminConnection.class)) {
            throw new View.ViewException("Cannot view as an R2RML admin connection");
        }
        // The canView check above guarantees that this cast succeeds.
        return new HttpVirtualGraphAdminConnectionImpl((AdminConnectionImpl) theV);
    }

    @Override
    public boolean canView(AdminConnection theAdminConnection, Class<VirtualGraphAdminConnection> theView) {
        // A null connection fails isInstance, so as() throws rather than wrapping null.
        return AdminConnectionImpl.class.isInstance(theAdminConnection)
                && VirtualGraphAdminConnection.class.isAssignableFrom(theView);
    }
}
