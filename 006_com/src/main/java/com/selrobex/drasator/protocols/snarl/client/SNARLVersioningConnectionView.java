/*
 * Turns a SNARLConnection into a VersioningConnection by pairing it with a SNARLVersioningClient
 * built on that connection's own client.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.impl.SPECVersioningConnection;

final class SNARLVersioningConnectionView implements ConnectionView<SNARLConnection, VersioningConnection> {
	@Override
	public VersioningConnection as(final SNARLConnection theSNARLConnection) {
		return new SPECVersioningConnection(theSNARLConnection, new SNARLVersioningClient(theSNARLConnection.getClient()));
	}

	@Override
	public boolean canView(final SNARLConnection theConnection, final Class<VersioningConnection> theView) {
		// True when the requested view is VersioningConnection itself or one of its supertypes.
		return theView.isAssignableFrom(VersioningConnection.class);
	}
}
