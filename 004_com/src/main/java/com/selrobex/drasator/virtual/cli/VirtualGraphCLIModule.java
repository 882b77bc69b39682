/*
 * Guice module that adds the "virtual" command group to the admin CLI. configure adds
 * R2RMLAdminCLIBinding, as a singleton, to the set of CLIBinding instances qualified with
 * AdminCli. When bind is called with the CLI builder, it registers the six virtual graph commands
 * under that group.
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

        // A multibinder with the AdminCli qualifier adds this binding to a set that other modules
        // can also add to, instead of claiming a single binding slot.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class)
                   .addBinding()
                   .to(R2RMLAdminCLIBinding.class)
                   .in(Singleton.class);
	}

    private static final class R2RMLAdminCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // Only the commands listed here can be run under "drasator-admin virtual".
            theBuilder.withGroup("virtual")
                      .withDescription("Commands for virtual graph support")               
                      .withCommands(VirtualGraphList.class, 
                    		  		VirtualGraphAdd.class, 
                    		  		VirtualGraphRemove.class, 
                    		  		VirtualGraphImport.class,
                    		  		VirtualGraphPrintMappings.class,
                    		  		VirtualGraphPrintOptions.class);
        }
    }
}
