/*
 * Adds the "log" command group, containing the print command, to the admin command-line tool
 * through Guice. The module contributes a binding to the admin CLI's set of bindings, and the
 * binding's bind() then registers the group when the tool's command builder is assembled.
 */
package com.selrobex.drasator.logging.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

public final class LoggingCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Set multibinding annotated with AdminCli lets this module add its binding to the admin
        // CLI alongside others without replacing them; Singleton means one instance is shared.
        Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class).addBinding().to(LoggingCLIBinding.class).in(Singleton.class);
    }

    /**
     * Runs once per builder, given the admin CLI's builder to extend with the log group and its
     * description text.
     */
    private static final class LoggingCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // Registers the "log" group with print as its only command, giving "drasator-admin log
            // print".
            theBuilder.withGroup("log")
                    .withDescription("Commands for Drasator access and audit logs")
                    .withMarkdownDescription(
                            "You can enable access and audit logging in Drasator to log server events. "
                            + "Read more about [Access and Audit Logging](../../operating-drasator/server-administration/logging#access-and-audit-logging) "
                            + "for more information.")
                    .withCommands(LogPrint.class);
        }
    }
}
