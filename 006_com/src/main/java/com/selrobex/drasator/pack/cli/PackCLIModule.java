/*
 * Guice module that adds one entry to the AdminCli-qualified set of CLIBinding instances; that
 * entry registers a "cluster" command group made of PackInfo, ProxyStart and ZkStart on the
 * command-line builder it is handed.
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
        // Multibinder adds to the shared AdminCli set instead of replacing it, and Singleton means
        // the same binding object is reused.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
            .addBinding().to(PackAdminCLIBinding.class).in(Singleton.class);
    }

    private static final class PackAdminCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            theBuilder
                .withGroup("cluster")
                .withDescription("Commands for working with Drasator cluster")
                .withCommands(PackInfo.class, ProxyStart.class, ZkStart.class);

        }
    }
}
