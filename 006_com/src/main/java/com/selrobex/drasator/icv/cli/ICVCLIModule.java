/*
 * Guice module that plugs the ICV commands into the command-line tools. configure registers the
 * ICV options, then adds one binding to the set keyed by AdminCli, for add, drop and remove, and
 * one to the unannotated set, for the other six commands, each under a group named icv.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.selrobex.drasator.icv.ICVOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>Module for loading ICV CLIs</p>
 *
 */
public final class ICVCLIModule extends AbstractModule implements CLIModule {

    /**
     * Bound only into the AdminCli-annotated set, so these three commands are offered only by a
     * CLI that reads that set.
     */
    private static final class ICVAdminCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            theBuilder.withGroup("icv")
                      .withDescription("Commands for working with Drasator Integrity Constraint support")
                      .withCommands(ICVAdd.class, ICVDrop.class, ICVRemove.class);
        }
    }

    /**
     * Its six command classes are disjoint from the admin binding's three.
     */
    private static final class ICVCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            theBuilder.withGroup("icv")
                      .withDescription("Commands for working with Drasator Integrity Constraint support")
                      .withCommands(ICVConvert.class, ICVValidate.class, ICVExport.class, ICVExplain.class, ICVReport.class, ICVFix.class);
        }
    }

    @Override
    protected void configure() {
        // Registers the ICV options with MetaProperties, so db create -o and metadata get/set know them.
        MetaProperties.register(ICVOptions.class);

        // The AdminCli annotation keys a separate set, so these bindings never mix with the ones
        // below; Singleton scope builds each binding object once per injector.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
                   .addBinding()
                   .to(ICVAdminCLIBinding.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), CLIBinding.class)
                   .addBinding()
                   .to(ICVCLIBinding.class)
                   .in(Singleton.class);
    }
}
