/*
 * Adapts a SNARL connection into a search connection: canView requires a SNARLConnection whose
 * context reports searchable and a requested type that SearchConnection satisfies, and as wraps
 * the connection with a searcher built on it.
 */
package com.selrobex.drasator.protocols.snarl.client.search;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.google.common.base.Suppliers;

/**
 * <p>Views a {@link SNARLConnection} as a {@link SearchConnection} when its database is searchable.</p>
 */
final class SNARLSearchConnectionView implements ConnectionView<SNARLConnection, SearchConnection> {

	@Override
	public SearchConnection as(final SNARLConnection theSNARLConnection) {
		// Suppliers.ofInstance hands back this one searcher on every get, so each view shares a
		// single searcher.
		return new SearchConnectionImpl(theSNARLConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theSNARLConnection)));
	}

	public boolean canView(final Connection theConnection, final Class<? extends Connection> theView) {
		// Short-circuit && ensures the cast below runs only after isInstance passes.
		return SNARLConnection.class.isInstance(theConnection) &&
			   theView.isAssignableFrom(SearchConnection.class) &&
			   ((SNARLConnection) theConnection).getContext().isSearchable();
	}
}
