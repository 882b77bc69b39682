/*
 * Turns an HTTP connection into a reasoning connection. The view is offered only when the
 * connection's REASONING option is not NONE and the requested type can hold a ReasoningConnection.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * HTTP wire protocol {@link ConnectionView} for {@link ReasoningConnection}
 */
final class HttpReasoningConnectionView implements ConnectionView<HttpConnection, ReasoningConnection> {
	@Override
	public ReasoningConnection as(final HttpConnection theConnection) {
		return new HttpReasoningConnection(theConnection);
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<ReasoningConnection> theView) {
		// Asking for ReasoningConnection itself or a supertype passes, but a subtype of it fails.
		return	HttpConnection.class.isInstance(theConnection) &&
				!theConnection.getContext().getOptions().get(ConnectionConfiguration.REASONING).equals(ReasoningType.NONE) &&
				theView.isAssignableFrom(ReasoningConnection.class);
	}
}
