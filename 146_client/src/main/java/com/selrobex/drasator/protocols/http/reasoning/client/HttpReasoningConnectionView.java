package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * <p>Views an HTTP connection as a ReasoningConnection.</p>
 */
final class HttpReasoningConnectionView implements ConnectionView<HttpConnection, ReasoningConnection> {

	/**
	 * Wraps the connection without checking canView, so callers are expected to check first.
	 */
	@Override
	public ReasoningConnection as(final HttpConnection theHttpConnection) {
		return new HttpReasoningConnection(theHttpConnection);
	}

	/**
	 * Returns true if this ViewProvider can view the given Connection instance in a ReasoningConnection.
	 *
	 * @param theConnection the connection
	 * @param theView       the type of view
	 * @return true if this result can view the given connection
	 */
	@Override
	public boolean canView(Connection theConnection, Class<? extends Connection> theView) {
		// Only an HttpConnection whose REASONING option is something other than NONE qualifies.
		// The requested view must be ReasoningConnection or one of its supertypes.
		return HttpConnection.class.isInstance(theConnection) &&
			   !((ReasoningType) ((HttpConnection)theConnection).getOptions().get(ConnectionConfiguration.REASONING)).equals(ReasoningType.NONE) &&
			   theView.isAssignableFrom(ReasoningConnection.class);
	}
}
