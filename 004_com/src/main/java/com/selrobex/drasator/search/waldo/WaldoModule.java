package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.search.SearchIndexMetadata;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.search.db.ConnectableSearchIndexFactory;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.util.concurrent.ExecutorService;

/**
 * A module which provides full text search via a SPARQL Service implementation.
 */
public final class WaldoModule extends AbstractDrasatorModule implements DrasatorModule {
    /**
     * Installs the search module, registers the search option and metadata property sets, shares
     * one executor, and binds the search factory and text match service.
     */
    @Override
    protected void configure() {
        // Install the search module
        install(new SearchModule());

        // Make sure our metaproperty sets are set up
        MetaProperties.register(SearchOptions.class);
        MetaProperties.register(SearchIndexMetadata.class);

        // Bind the shared executor
        bind(ExecutorService.class).toInstance(DrasatorExecutor.get());

        // Register a ConnectableSearchIndexFactory to handle search query requests
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
                   .addBinding()
                   .to(ConnectableSearchIndexFactory.class)
                   .in(Singleton.class);

        // Adds WaldoService to the set of SPARQL services, so SERVICE clauses naming the text
        // match IRI are evaluated by it; one instance serves every query.
        Multibinder.newSetBinder(binder(), Service.class)
                   .addBinding()
                   .to(WaldoService.class)
                   .in(Singleton.class);
    }
}
