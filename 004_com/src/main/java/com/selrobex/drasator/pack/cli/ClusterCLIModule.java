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
 * Adds the CLIBindings for Drasator Cluster operations for the drasator-admin CLI
 */
public final class ClusterCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Adds to the set of CLI bindings qualified by AdminCli, so these groups appear under
        // drasator-admin. Other modules can add their own bindings to the same set.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
                .addBinding()
                .to(PackAdminCLIBinding.class)
                .in(Singleton.class);
    }

    private static final class PackAdminCLIBinding implements CLIBinding {

        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {

            // The deprecated zkstart and zkstop commands stay in the cluster group, so the old
            // invocations keep working alongside the zk group.
            theBuilder.withGroup("cluster")
                    .withDescription("Commands for working with Drasator Cluster")
                    .withCommands(ClusterInfo.class,
                            ClusterStatus.class,
                            ClusterStop.class,
                            GenerateConfig.class,
                            DeprecatedZkStart.class,
                            DeprecatedZkStop.class);

            theBuilder.withGroup("zk")
                    .withDescription("Commands for working with Zookeeper Cluster")
                    .withCommands(ZkInfo.class,
                                  ZkClear.class,
                                  ZkStart.class,
                                  ZkStop.class);
        }
    }
}
