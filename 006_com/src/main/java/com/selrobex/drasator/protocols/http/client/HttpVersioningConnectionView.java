/*
 * Turns an HttpConnection into a VersioningConnection by pairing it with an HttpVersioningClient
 * built on the connection's own client.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.impl.SPECVersioningConnection;

final class HttpVersioningConnectionView implements ConnectionView<HttpConnection, VersioningConnection> {

	@Override
	public VersioningConnection as(final HttpConnection theHttpConnection) throws View.ViewException {
		// Each call builds a new client and connection wrapper around the same underlying HTTP
		// client.
		return new SPECVersioningConnection(theHttpConnection, new HttpVersioningClient(theHttpConnection.getClient()));
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<VersioningConnection> theView) {
		// Accepts VersioningConnection or any of its supertypes as the requested view.
		return theView.isAssignableFrom(VersioningConnection.class);
	}
}
