/*
 * Lets a SNARL connection be used as a SearchConnection. The as method wraps the connection in
 * SearchConnectionImpl with a supplier that always returns the same DefaultSearcherImpl, which is
 * created when as is called. canView decides when this view applies.
 */
package com.selrobex.drasator.protocols.snarl.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.google.common.base.Suppliers;

final class SNARLSearchConnectionView implements ConnectionView<SNARLConnection, SearchConnection> {
	public SearchConnection as(final SNARLConnection theSNARLConnection) {
		return new SearchConnectionImpl(theSNARLConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theSNARLConnection)));
	}

	public boolean canView(final SNARLConnection theConnection, final Class<SearchConnection> theView) {
		// The instance check comes first, so a null connection returns false before getContext is
		// called. The requested view must be SearchConnection or a supertype of it, and the
		// connection's context must be searchable.
		return SNARLConnection.class.isInstance(theConnection) &&
		       theView.isAssignableFrom(SearchConnection.class) && theConnection.getContext().isSearchable();
	}
}
