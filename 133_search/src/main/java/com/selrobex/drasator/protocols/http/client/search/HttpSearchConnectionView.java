/*
 * Adapts an HTTP connection into a search connection. canView decides whether the adaptation
 * applies, and as wraps the connection in a SearchConnectionImpl whose searcher is a
 * DefaultSearcherImpl over that same connection.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Suppliers;

/**
 * <p>
 * {@link com.selrobex.drasator.api.ConnectionView} implementation providing a {@link SearchConnection} view of an HTTP connection to Drasator
 * </p>
 *
 */
final class HttpSearchConnectionView implements ConnectionView<HttpConnection, SearchConnection> {

	@Override
	public SearchConnection as(final HttpConnection theHttpConnection) {
		// The searcher is built once, here, and the supplier hands back that one instance on every
		// call.
		return new SearchConnectionImpl(theHttpConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theHttpConnection)));
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<SearchConnection> theView) {
        // Matches only when the requested type is SearchConnection or one of its supertypes and
        // the connection's options enable SEARCHABLE; a null connection fails isInstance first.
        return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(SearchConnection.class) && theConnection.getOptions().is(HttpClient.SEARCHABLE);
	}
}
