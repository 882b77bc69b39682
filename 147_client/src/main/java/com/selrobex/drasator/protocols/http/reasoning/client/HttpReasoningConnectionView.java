/*
 * Adapts an HTTP connection to the reasoning view: canView accepts only when reasoning is enabled
 * in the connection's options and the requested view type can hold a ReasoningConnection, while as
 * performs no check of its own.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * <p>HTTP/S implementation of the {@link com.selrobex.drasator.api.ConnectionView} interface</p>
 *
 */
final class HttpReasoningConnectionView implements ConnectionView<HttpConnection, ReasoningConnection> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ReasoningConnection as(final HttpConnection theHttpConnection) {
        // Each call builds a new wrapper around the same connection.
        return new HttpReasoningConnection(theHttpConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canView(HttpConnection theConnection, Class<ReasoningConnection> theView) {
        // With the parameter already typed HttpConnection, isInstance is false only for null, and
        // short-circuiting then skips the options lookup.
        return HttpConnection.class.isInstance(theConnection) &&
                !theConnection.getContext().getOptions().get(ConnectionConfiguration.REASONING).equals(ReasoningType.NONE) &&
                theView.isAssignableFrom(ReasoningConnection.class);
    }
}
