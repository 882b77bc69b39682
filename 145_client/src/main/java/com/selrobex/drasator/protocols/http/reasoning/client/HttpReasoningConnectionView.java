/*
 * Lets the connection framework obtain a ReasoningConnection from an HTTP connection: canView
 * decides whether the view applies, and as wraps the connection in a new HttpReasoningConnection
 * on each call.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

final class HttpReasoningConnectionView implements ConnectionView<HttpConnection, ReasoningConnection> {

    @Override
    public ReasoningConnection as(final HttpConnection theHttpConnection) {
        return new HttpReasoningConnection(theHttpConnection);
    }

    @Override
    public boolean canView(final HttpConnection theConnection, final Class<ReasoningConnection> theView) {
        // Only connections with reasoning enabled qualify.
        return HttpConnection.class.isInstance(theConnection) && theConnection.isReasoningEnabled() && theView.isAssignableFrom(ReasoningConnection.class);
    }
}
