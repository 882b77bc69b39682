package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.Searcher;
import com.google.common.base.Supplier;

/**
 * 
 * <p>
 * A concrete implementation of a {@link SearchConnection}.
 * </p>
 */
public final class SearchConnectionImpl extends DelegatingConnection implements SearchConnection {

	/**
	 * The provider for the {@link Searcher}
	 */
	private final Supplier<Searcher> mSearchProvider;
	
	/**
	 * Create a new {@link SearchConnectionImpl} wrapping the provided
	 * {@link Connection} and using the provided {@link Supplier} for getting a
	 * new {@link Searcher} when requested.
	 * 
	 * @param theConnection
	 * @param theSearchProvider
	 */
	public SearchConnectionImpl(final Connection theConnection, final Supplier<Searcher> theSearchProvider) {
		// All Connection calls delegate to the wrapped connection; only search() is added here.
		super(theConnection);
		mSearchProvider = theSearchProvider;
	}

	@Override
	public Searcher search() throws DrasatorException {
		// Each call asks the supplier, so whether a new Searcher is returned depends on that
		// supplier.
		return mSearchProvider.get(); 
	}
}
