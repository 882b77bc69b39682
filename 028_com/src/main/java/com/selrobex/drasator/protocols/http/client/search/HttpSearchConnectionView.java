package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

/**
 * <p>A view of {@link HttpConnection}s as {@link com.selrobex.drasator.api.search.SearchConnection}s</p>
 */
final class HttpSearchConnectionView implements ConnectionView<HttpConnection, SearchConnection> {
    @Override
    public SearchConnection as(final HttpConnection theHttpConnection) {
        // each search() gets a new searcher, with none of the last one's query, limit, offset or threshold
        return new SearchConnectionImpl(theHttpConnection, () -> new DefaultSearcherImpl(theHttpConnection));
    }

    @Override
    public boolean canView(final HttpConnection theConnection, final Class<SearchConnection> theView) {
        // A null connection fails isInstance, so it is never viewable; the requested view must be
        // SearchConnection or one of its supertypes.
        return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(SearchConnection.class);
    }
}
