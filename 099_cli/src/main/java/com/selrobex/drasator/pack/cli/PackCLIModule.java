/*
 * Guice module that contributes the cluster command group to the admin CLI. Its configure method
 * adds a singleton binding to the set of CLIBinding instances qualified by AdminCli. When that
 * binding is invoked with the CLI builder, it registers the group and its commands.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * Drasator CLI command provider
 */
public final class PackCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {
		// Multibinder lets several modules add to the same AdminCli-qualified set without
		// conflicting; Singleton keeps one binding instance.
		Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
		           .addBinding()
		           .to(PackAdminCLIBinding.class)
		           .in(Singleton.class);
	}

	private static final class PackAdminCLIBinding implements CLIBinding {
		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// Registers the four commands under the "cluster" group, e.g. "drasator-admin cluster
			// info".
			theBuilder.withGroup("cluster")
			          .withDescription("Commands for working with Drasator Cluster")
			          .withCommands(PackInfo.class, GenerateConfig.class, ZkStart.class, ZkStop.class);

		}
	}
}
