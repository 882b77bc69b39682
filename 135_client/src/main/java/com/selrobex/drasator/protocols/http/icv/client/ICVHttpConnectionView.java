/*
 * Adapts a generic Connection to the ICV interface: canView accepts only an HttpConnection with a
 * view type that ICVConnection satisfies, and as wraps that connection in ICVHttpConnection.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

final class ICVHttpConnectionView implements ConnectionView<Connection, ICVConnection> {
	@Override
	public ICVConnection as(final Connection theConnection) {
		return new ICVHttpConnection((HttpConnection) theConnection);
	}

	@Override
	public boolean canView(final Connection theConnection, final Class<ICVConnection> theView) {
		return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(ICVConnection.class);
	}

}
