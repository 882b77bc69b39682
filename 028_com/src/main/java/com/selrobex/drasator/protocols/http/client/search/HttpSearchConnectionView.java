package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Suppliers;

/**
 * <p>A view of {@link HttpConnection}s as {@link com.selrobex.drasator.api.search.SearchConnection}s</p>
 */
final class HttpSearchConnectionView implements ConnectionView<HttpConnection, SearchConnection> {
    @Override
    public SearchConnection as(final HttpConnection theHttpConnection) {
        // The searcher is built once here, and the supplier returns that same instance on every
        // call.
        return new SearchConnectionImpl(theHttpConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theHttpConnection)));
    }

    @Override
    public boolean canView(final HttpConnection theConnection, final Class<SearchConnection> theView) {
        // A null connection fails isInstance, so it is never viewable; the requested view must be
        // SearchConnection or one of its supertypes.
        return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(SearchConnection.class);
    }
}
