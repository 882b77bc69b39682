/*
 * Adapts an HTTP connection into a search connection, and reports which connection and view-type
 * pairs this adaptation supports.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Suppliers;

final class HttpSearchConnectionView implements ConnectionView<HttpConnection, SearchConnection> {

    @Override
    public SearchConnection as(HttpConnection theHttpConnection) {
        // Each call builds a fresh DefaultSearcherImpl over the same connection, and the Guava
        // supplier returns that one instance on every request.
        return new SearchConnectionImpl(theHttpConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theHttpConnection)));
    }

    public boolean canView(final Connection theConnection, final Class<? extends Connection> theView) {
        // True only for an HttpConnection asked for SearchConnection or one of its supertypes, so
        // a narrower requested view is refused.
        return HttpConnection.class.isInstance(theConnection)
               &&
               theView.isAssignableFrom(SearchConnection.class);
    }
}
