/*
 * A Guice module that adds a "virtual" command group to the admin CLI. It does this by
 * contributing a binding to the AdminCli-annotated set of CLIBinding instances.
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

public final class VirtualGraphCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Multibinder adds this binding to a shared set, so bindings that other modules contribute
        // to the same annotated set stay in place, and Singleton scope creates just one instance.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
                   .addBinding()
                   .to(R2RMLAdminCLIBinding.class)
                   .in(Singleton.class);
    }

    /**
     * Has no state; Guice creates it through the multibinder and calls bind with the admin CLI
     * builder.
     */
    private static final class R2RMLAdminCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // Creates the "virtual" group, so each command runs as "drasator-admin virtual
            // <command>". Every command class listed here becomes part of the group.
            theBuilder
                    .withGroup("virtual")
                    .withDescription("Commands for virtual graph management")
                    .withMarkdownDescription("Drasator supports a set of techniques for unifying structured enterprise data, chiefly, Virtual Graphs which let you declaratively map data into a Drasator knowledge graph and query it via Drasator. Read more about working with [Virtual Graphs](../../virtual-graphs).")
                    .withCommands(VirtualGraphAdd.class, VirtualGraphImport.class, VirtualGraphSourceMetadata.class, VirtualGraphList.class, VirtualGraphPrintMappings.class, VirtualGraphPrintOptions.class, VirtualGraphRemove.class, VirtualGraphOnline.class, VirtualMatch.class);
        }
    }
}
