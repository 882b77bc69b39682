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
 * <p>Registers the full-text search CLI command and the search options</p>
 *
 */
public final class SearchCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {
		// A set binder lets several modules each add their own CLI bindings to one shared set.
		Multibinder<CLIBinding> aBinder = Multibinder.newSetBinder(binder(), CLIBinding.class);

		// add CLI bindings to get the new CLI commands
		aBinder.addBinding().to(SearchCLIBinding.class).in(Singleton.class);

        // Registering here makes the search options known whenever this module is configured.
        MetaProperties.register(SearchOptions.class);
	}

	/**
	 * CLI binding that adds the search command to the query group
	 */
	private static final class SearchCLIBinding implements CLIBinding{

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // The command joins the existing "query" group, so it runs as "drasator query search".
            theBuilder.getGroup("query")
                    .withCommands(Search.class);
		}
	}
}
