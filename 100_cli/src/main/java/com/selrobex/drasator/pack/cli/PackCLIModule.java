/*
 * Registers the cluster command group with the admin command line. configure() adds the nested
 * PackAdminCLIBinding, as a singleton, to a Guice set of CLIBinding qualified by AdminCli, and its
 * bind() adds GenerateConfig, ProxyStart, ProxyStop, ZkStart and ZkStop under the group name
 * cluster.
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


    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {

        // The set binder adds to the AdminCli-qualified set, so other modules can put their own
        // bindings in the same set alongside this one.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
                   .addBinding().to(PackAdminCLIBinding.class).in(Singleton.class);
    }

    private static final class PackAdminCLIBinding implements CLIBinding {

        /**
         * {@inheritDoc}
         */
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            theBuilder.withGroup("cluster")
                      .withDescription("Commands for working with Drasator cluster")
                      .withCommands(
                              GenerateConfig.class,
                              ProxyStart.class,
                              ProxyStop.class,
                              ZkStart.class,
                              ZkStop.class
                      );
        }
    }
}
