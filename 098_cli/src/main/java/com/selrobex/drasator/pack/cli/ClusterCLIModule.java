/*
 * Registers one more binding in the AdminCli-qualified set of CLIBinding objects; when the admin
 * CLI is built, that binding adds a "cluster" command group holding six command classes.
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
 * CLI Module that adds cluster-specific commands to the CLI
 */
public final class ClusterCLIModule extends AbstractModule implements CLIModule {
  @Override
  protected void configure() {
    // Adds to the set qualified by AdminCli rather than replacing it, so bindings from other
    // modules sit alongside this one; Singleton scope gives one shared instance.
    Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
    .addBinding()
    .to(PackAdminCLIBinding.class)
    .in(Singleton.class);

  }

  /**
   * Holds no state; it only declares the group on whatever builder it is handed.
   */
  private static final class PackAdminCLIBinding implements CLIBinding {
    @Override
    public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
      // All six commands are reached as "cluster <command>", e.g. "drasator-admin cluster generate"
      // as in GenerateConfig's example.
      theBuilder.withGroup("cluster")
        .withDescription("Commands for working with Drasator Cluster")
        .withCommands(ClusterInfo.class,
                      ClusterStatus.class,
                      ClusterStop.class,
                      GenerateConfig.class,
                      ZkStart.class,
                      ZkStop.class);
    }
  }
}
