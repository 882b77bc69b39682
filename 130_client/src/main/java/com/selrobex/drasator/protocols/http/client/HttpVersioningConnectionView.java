/*
 * Turns an HTTP-backed SPECConnection into a VersioningConnection by pairing it with an
 * HttpVersioningClient built on that connection's client.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.impl.SPECVersioningConnection;

final class HttpVersioningConnectionView implements ConnectionView<SPECConnection, VersioningConnection> {

	@Override
	public VersioningConnection as(SPECConnection theHttpConnection) throws View.ViewException {
		return new SPECVersioningConnection(theHttpConnection,
		                                    new HttpVersioningClient(((HttpConnection) theHttpConnection).getClient()));
	}

	@Override
	public boolean canView(SPECConnection theConnection, Class<VersioningConnection> theView) {
		// as casts without checking, so it relies on this test: the connection must be an
		// HttpConnection, and the requested view must be VersioningConnection or a supertype of
		// it.
		return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(VersioningConnection.class);
	}
}
