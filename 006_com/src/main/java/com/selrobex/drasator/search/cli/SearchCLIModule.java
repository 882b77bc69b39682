/*
 * Guice module that adds the search command to the "query" command group through a CLIBinding.
 * When configured, it also registers the SearchOptions properties with MetaProperties.
 */
package com.selrobex.drasator.search.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.search.SearchOptions;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>Wires in the search CLI options</p>
 */
public final class SearchCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        Multibinder<CLIBinding> aBinder = Multibinder.newSetBinder(binder(), CLIBinding.class);
        // The binding joins a set multibinding, so other modules' CLIBinding entries sit alongside
        // it, and Singleton scope keeps one instance.
        aBinder.addBinding().to(SearchCLIBinding.class).in(Singleton.class);
        MetaProperties.register(SearchOptions.class);
    }

    private static final class SearchCLIBinding implements CLIBinding {
        @Override
        public void bind(Cli.CliBuilder<Callable<?>> theBuilder) {
            theBuilder.getGroup("query").withCommands(Search.class);
        }
    }
}
