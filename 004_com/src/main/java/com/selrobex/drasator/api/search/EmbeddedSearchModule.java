/*
 * Registers, through a Guice set binding, a view that turns a connection into a SearchConnection.
 * The module reports itself enabled whatever configuration it is given. The view accepts a
 * connection only when it is a KernelDatabaseConnection whose options include the searchable
 * option, and the requested view type is met by SearchConnection.
 */
package com.selrobex.drasator.api.search;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.search.SearchOptions;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Defines a SearchConnectionView which exposes a {@link SearchConnection}</p>
 *
 */
public final class EmbeddedSearchModule extends AbstractModule implements DrasatorModule {

    @Override
    protected void configure() {
        // Adds one entry to the shared set of ConnectionView bindings rather than binding a single
        // view, so views from other modules sit alongside this one.
        Multibinder.newSetBinder(binder(), ConnectionView.class)
                   .addBinding()
                   .to(SearchConnectionView.class);
    }
    
    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        return true;
    }

    static final class SearchConnectionView implements ConnectionView<Connection, SearchConnection> {
        @Override
        public SearchConnection as(final Connection theHttpConnection) {
            // each search() gets a new searcher, with none of the last one's query, limit, offset or threshold
            return new SearchConnectionImpl(theHttpConnection, () -> new DefaultSearcherImpl(theHttpConnection));
        }

        @Override
        public boolean canView(final Connection theConnection, final Class<SearchConnection> theView) {
            // The cast runs only after isInstance succeeds, because && short-circuits, so any
            // other Connection yields false instead of a ClassCastException.
            return KernelDatabaseConnection.class.isInstance(theConnection) && theView.isAssignableFrom(SearchConnection.class) && ((KernelDatabaseConnection)theConnection).options().is(Option.create(SearchOptions.SEARCHABLE.getName()));
        }
    }
}
