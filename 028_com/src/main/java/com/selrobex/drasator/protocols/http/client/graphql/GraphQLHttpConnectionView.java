/*
 * Adapts an HttpConnection into a GraphQLConnection by wrapping it in GraphQLHttpConnection.
 * canView accepts only HttpConnection instances, and only requested view types that
 * GraphQLConnection can be assigned to, including GraphQLConnection itself.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

final class GraphQLHttpConnectionView implements ConnectionView<HttpConnection, GraphQLConnection> {

	@Override
	public GraphQLConnection as(HttpConnection theHttpConnection) {
		return new GraphQLHttpConnection(theHttpConnection);
	}

	@Override
	public boolean canView(HttpConnection theConnection, Class<GraphQLConnection> theView) {
		return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(GraphQLConnection.class);
	}
}
