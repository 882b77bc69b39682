package com.selrobex.drasator.logging.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>Register the logging CLI commands.</p>
 */
public final class LoggingCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Adds this binding as a singleton to the set of bindings for the admin CLI.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class).addBinding().to(LoggingCLIBinding.class).in(Singleton.class);
    }

    /**
     * <p>Register the logging commands to the drasator-admin cli</p>
     */
    private static final class LoggingCLIBinding implements CLIBinding {

        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> cli) {
            // Puts LogPrint under the "log" group, giving "drasator-admin log print".
            cli.withGroup("log")
               .withDescription("Commands for Drasator access and audit logs")
               .withCommands(LogPrint.class);
        }
    }
}
