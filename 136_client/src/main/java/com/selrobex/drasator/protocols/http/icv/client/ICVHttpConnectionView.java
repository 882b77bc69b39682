/*
 * Adapts an HTTP connection to the ICV connection interface. canView accepts an HttpConnection
 * when the requested view is ICVConnection or a supertype of it, and each call to as wraps the
 * connection in a new ICVHttpConnection.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

final class ICVHttpConnectionView implements ConnectionView<HttpConnection, ICVConnection> {

	@Override
	public ICVConnection as(final HttpConnection theConnection) {

		return new ICVHttpConnection(theConnection);
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<ICVConnection> theView) {
		return HttpConnection.class.isInstance(theConnection) &&
		       theView.isAssignableFrom(ICVConnection.class);
	}
}
