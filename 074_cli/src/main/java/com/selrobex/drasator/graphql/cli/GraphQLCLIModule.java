/*
 * Plugs the GraphQL commands into the command-line tool through Guice. configure registers the
 * GraphQL option properties and contributes one singleton CLIBinding to the shared CLIBinding set.
 * That binding later adds a "graphql" command group to the Airlift CLI builder it is handed.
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
 * <p>Module for registering GraphQL related CLI utilities</p>
 *
 */
public final class GraphQLCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {

        MetaProperties.register(GraphQLOptions.class);

        // A set multibinding lets several modules each contribute their own CLIBinding without
        // overwriting one another, and Singleton keeps a single instance of this binding per
        // injector.
        Multibinder.newSetBinder(binder(), CLIBinding.class).addBinding().to(GraphQLCLIBinding.class).in(Singleton.class);
    }

    private static final class GraphQLCLIBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // Because GraphQLExec is the default command, "drasator graphql myDb query" with no
            // subcommand runs the query.
            theBuilder.withGroup("graphql")
                      .withDescription("Commands for working with GraphQL")
                      .withMarkdownDescription("Drasator supports querying data stored (or mapped) in a Drasator database using GraphQL queries. You can load data into Drasator as usual and execute GraphQL queries without creating a GraphQL schema. Read more about using [GraphQL](../../query-drasator/graphql) to query data.")
                      .withDefaultCommand(GraphQLExec.class)
                      .withCommands(GraphQLExec.class, GraphQLExplain.class, GraphQLSchemaCmd.class);
        }
    }
}
