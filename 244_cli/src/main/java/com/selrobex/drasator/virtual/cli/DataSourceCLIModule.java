/*
 * Contributes the data-source command group to the admin command line through a Guice set
 * multibinding. configure adds one singleton CLIBinding to the set qualified with AdminCli. When
 * that binding is handed an airlift CliBuilder, it registers a group named data-source holding ten
 * command classes. The module itself builds no commands; it only adds one element to the qualified
 * set.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * Registers the data source admin commands.
 */
public final class DataSourceCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {

        // The AdminCli qualifier keeps these bindings in a set separate from any unqualified
        // CLIBinding set, and other modules may add their own elements to the same qualified set.
        Multibinder<CLIBinding> aProcessed = Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class);

        // Singleton scope gives one binding instance per injector, however many times the set is
        // injected.
        aProcessed.addBinding().to(R2RMLAdminCLIBinding.class).in(Singleton.class);
    }

    private static final class R2RMLAdminCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // Every command is addressed as "drasator-admin data-source <name>"; a new command
            // class is reachable only once it is added to this list.
            theBuilder.withGroup("data-source")
                    .withDescription("Commands for data source management. Data sources can be used with virtual admin commands.")
                    .withMarkdownDescription("Commands for data source management. Data sources can be used with virtual admin commands. See [data source registry](../../virtual-graphs/data-sources/).")
                    .withCommands(DataSourceAdd.class,
                                  DataSourceList.class,
                                  DataSourcePrintOptions.class,
                                  DataSourceRemove.class,
                                  DataSourceShare.class,
                                  DataSourceOnline.class,
                                  DataSourceTest.class,
                                  DataSourceRefreshCounts.class,
                                  DataSourceRefreshMetadata.class,
                                  DataSourceQuery.class);
        }
    }
}
