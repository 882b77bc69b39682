/*
 * Lets a generic admin connection be viewed as a pack admin connection. canView accepts only the
 * HTTP AdminConnectionImpl, and as wraps it in a PackAdminConnectionImpl.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;

final class PackAdminConnectionView implements AdminConnectionView<AdminConnection, PackAdminConnection> {

    @Override
    public PackAdminConnection as(AdminConnection theV) throws View.ViewException {
        // Checking first turns a wrong input into a ViewException instead of a ClassCastException
        // at the cast below.
        if (!canView(theV, PackAdminConnection.class)) {
            throw new View.ViewException("Cannot view as a pack admin connection");
        }
        return new PackAdminConnectionImpl((AdminConnectionImpl)theV);
    }

    @Override
    public boolean canView(final AdminConnection theAdminConnection, final Class<PackAdminConnection> theView) {

        // A null connection fails isInstance, so canView returns false for it.
        return AdminConnection.class.isInstance(theAdminConnection)
               && AdminConnectionImpl.class.isInstance(theAdminConnection)
                && PackAdminConnection.class.isAssignableFrom(theView);
    }
}
