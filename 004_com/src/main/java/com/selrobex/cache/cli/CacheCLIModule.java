/*
 * Registers the cache command group with the admin command line through Guice. configure adds
 * CacheCLIBinding to the set of CLIBinding instances qualified by AdminCli, and that binding's
 * bind method adds a "cache" group holding the five cache commands to a supplied CLI builder.
 */
package com.selrobex.cache.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

public class CacheCLIModule extends AbstractModule implements CLIModule {
	@Override
	protected void configure() {
		// A Multibinder set lets several modules each add their own binding under the same
		// AdminCli qualifier, and Singleton scope gives the set one shared CacheCLIBinding
		// instance.
		Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
		           .addBinding()
		           .to(CacheCLIBinding.class)
		           .in(Singleton.class);
	}

	private static final class CacheCLIBinding implements CLIBinding {
		/**
		 * The group name given here becomes the word typed before each command name.
		 */
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// Each command is then run as "drasator-admin cache <command>".
			theBuilder.withGroup("cache")
			          .withDescription("Commands for working with cached views")
			          .withCommands(CacheCreateCommand.class, CacheDropCommand.class, CacheRefreshCommand.class, CacheTargetCommand.class, CacheStatusCommand.class);
		}
	}
}
