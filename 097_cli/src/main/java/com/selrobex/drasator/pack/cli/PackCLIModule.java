/*
 * Guice module that adds one singleton CLIBinding to the AdminCli-qualified set. Its bind method
 * puts a "cluster" command group into an airlift Cli builder, holding PackInfo, ProxyStart and
 * ZkStart.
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

public final class PackCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {
		// The AdminCli annotation qualifies the set, so this binding joins Set<CLIBinding>
		// annotated with AdminCli and not an unqualified set.
		Multibinder<CLIBinding> aMultibinder = Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class);
		aMultibinder.addBinding().to(PackAdminCLIBinding.class).in(Singleton.class);
	}


	private static final class PackAdminCLIBinding implements CLIBinding {
		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			theBuilder.withGroup("cluster")
				      .withDescription("Commands for working with Drasator cluster")
				      .withCommands(PackInfo.class, ProxyStart.class, ZkStart.class);
		}
	}
}
