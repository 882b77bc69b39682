/*
 * Turns a generic AdminConnection into the pack view by wrapping it in PackAdminConnectionImpl. It
 * does so only after canView confirms that the connection is an AdminConnectionImpl whose inner
 * client is a SNARLAdminClient.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

final class PackAdminConnectionView implements AdminConnectionView<AdminConnection, PackAdminConnection> {

    @Override
    public PackAdminConnection as(AdminConnection theV) throws View.ViewException {
        if (!canView(theV, PackAdminConnection.class)) {
            throw new View.ViewException("Cannot view as a pack admin connection");
        }

        // This cast is guarded by canView above, which returns false for anything that is not an
        // AdminConnectionImpl.
        return new PackAdminConnectionImpl((AdminConnectionImpl) theV);
    }

    @Override
    public boolean canView(AdminConnection theAdminConnection, Class<PackAdminConnection> theView) {
        // The && chain evaluates left to right, so the cast and getClient calls run only after
        // both instance checks pass. A null connection fails the first isInstance.
        return AdminConnection.class.isInstance(theAdminConnection) && AdminConnectionImpl.class.isInstance(theAdminConnection) &&
               ((AdminConnectionImpl) theAdminConnection).<SNARLAdminClient> getClient().getClient() instanceof SNARLAdminClient &&
               PackAdminConnection.class.isAssignableFrom(theView);
    }
}
