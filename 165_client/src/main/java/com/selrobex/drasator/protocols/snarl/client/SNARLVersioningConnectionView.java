/*
 * Supplies a versioning view of a SNARL connection by wrapping its underlying client in
 * SNARLVersioningClient and building a SPECVersioningConnection from both.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.impl.SPECVersioningConnection;

final class SNARLVersioningConnectionView implements ConnectionView<SPECConnection, VersioningConnection> {
    @Override
    public VersioningConnection as(SPECConnection theSNARLConnection) {
        // Each call builds a new client wrapper and a new connection around the same underlying
        // client.
        return new SPECVersioningConnection(theSNARLConnection, new SNARLVersioningClient(theSNARLConnection.getClient()));
    }

    @Override
    public boolean canView(SPECConnection theConnection, Class<VersioningConnection> theView) {
        // The view is offered only when the connection is actually a SNARLConnection and the
        // requested type is VersioningConnection or one of its supertypes.
        return SNARLConnection.class.isInstance(theConnection) &&
               theView.isAssignableFrom(VersioningConnection.class);
    }
}
