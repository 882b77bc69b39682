/*
 * Adapts a SNARL connection into a search connection; canView decides whether this view applies,
 * and as builds the search wrapper over that same connection.
 */
package com.selrobex.drasator.protocols.snarl.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.google.common.base.Suppliers;

/**
 * <p>
 * Connection view for {@link SearchConnection} to be used by the {@link SNARLConnection}.
 * </p>
 */
final class SNARLSearchConnectionView implements ConnectionView<SPECConnection, SearchConnection> {

	@Override
	public SearchConnection as(final SPECConnection theSNARLConnection) {
		// Each call builds a new searcher, and the supplier hands back that one instance every
		// time.
		return new SearchConnectionImpl(theSNARLConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theSNARLConnection)));
	}

	@Override
	public boolean canView(final SPECConnection theConnection, final Class<SearchConnection> theView) {
		// Requires a SNARLConnection, a requested type that SearchConnection satisfies, and a
		// searchable context; any failing check rejects the view.
		return SNARLConnection.class.isInstance(theConnection)
				&& theView.isAssignableFrom(SearchConnection.class)
				&& theConnection.getContext().isSearchable();
	}
}
