/*
 * Contributes a "catalog" command group to the admin command line through Guice. configure adds
 * CatalogCLIBinding to the set of CLIBinding objects keyed by the AdminCli annotation. When bind
 * is called on that binding with a CliBuilder, it adds the group and its six commands to the
 * builder.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * Provide the catalog CLI bindings
 *
 */
public class CatalogCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {
		// The singleton scope gives the set one CatalogCLIBinding instance, and other modules can
		// add their own bindings to the same AdminCli set.
		Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
		           .addBinding()
		           .to(CatalogCLIBinding.class)
		           .in(Singleton.class);
	}

	/**
	 * Add the catalog commands to the CLI
	 */
	private static final class CatalogCLIBinding implements CLIBinding {

		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// The group name becomes the first word of each command, as in "catalog reload". Each
			// listed class is parsed by its own @Command annotation.
			theBuilder.withGroup("catalog")
			          .withDescription("Commands for working with the Data Catalog")
			          .withMarkdownDescription("The Knowledge Catalog allows users to query for virtual graph metadata using SPARQL. See the [Knowledge Catalog](../../knowledge-catalog) section for more information.")
			          .withCommands(CatalogReload.class,
			                        CatalogReloadModel.class,
			                        CatalogStatus.class,
			                        CatalogCredentialsList.class,
			                        CatalogCredentialsAdd.class,
			                        CatalogCredentialsRemove.class);
		}

	}

}
