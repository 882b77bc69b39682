/*
 * Plugs the GraphQL commands into the command-line tool through Guice. configure registers the
 * GraphQL option set with MetaProperties and adds a singleton GraphQLCLIBinding to the shared set
 * of CLIBinding instances. That binding later adds a "graphql" group to the airlift Cli builder,
 * holding the execute, explain and schema commands.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.graphql.GraphQLOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>
 * Drasator GraphQL CLI Module
 * </p>
 *
 */
public final class GraphQLCLIModule extends AbstractModule implements CLIModule {
    @Override
    protected void configure() {
        MetaProperties.register(GraphQLOptions.class);
        // Multibinder lets several modules each add their own CLIBinding to one injected set, and
        // the singleton scope keeps a single GraphQLCLIBinding instance in that set.
        Multibinder.newSetBinder(binder(), CLIBinding.class)
                .addBinding()
                .to(GraphQLCLIBinding.class)
                .in(Singleton.class);
    }

    private static final class GraphQLCLIBinding implements CLIBinding {
        @Override
        public void bind(Cli.CliBuilder<Callable<?>> theBuilder) {
            // Execute is the default command, so "drasator graphql myDb query" runs a query without
            // naming a subcommand.
            theBuilder.withGroup("graphql")
                    .withDescription("Commands for working with GraphQL")
                    .withDefaultCommand(GraphQLExec.class)
                    .withCommands(GraphQLExec.class,
                            GraphQLExplain.class,
                            GraphQLSchemaCmd.class);
        }
    }
}
