/*
 * Lets an HttpConnection be viewed as a VersioningConnection, wrapping the connection's own HTTP
 * client in a new versioning client on every call to as.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.versioning.VersioningConnection;

final class HttpVersioningConnectionView implements ConnectionView<HttpConnection, VersioningConnection> {
	@Override
	public VersioningConnection as(HttpConnection theHttpConnection) throws View.ViewException {
		return new HttpVersioningConnection(theHttpConnection, new HttpVersioningClientImpl(theHttpConnection.getClient()));
	}

	@Override
	public boolean canView(HttpConnection theConnection, Class<VersioningConnection> theView) {
		// Returns true when the requested view is VersioningConnection or one of its supertypes.
		return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(VersioningConnection.class);
	}
}
