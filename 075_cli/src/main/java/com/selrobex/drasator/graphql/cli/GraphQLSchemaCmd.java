/*
 * Manages the named GraphQL schemas stored in a database: it adds one from a schema file, removes
 * or prints one by name, or lists all names. connectionString checks the positional arguments
 * against the chosen action and records the database name and the schema file. execute first
 * rejects more than one action flag, then performs the requested action through the connection's
 * GraphQLSchemaManager. Listing is the fallback whenever no add, remove or show name is given,
 * whether or not --list is set.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.util.List;

/**
 * <p>
 * Drasator GraphQL Schema inline command
 * </p>
 *
 */
@Command(name = "schema",
        description = "List, get, add or remove GraphQL schemas. The default action is listing existing schemas.",
        examples = {
                "* Lists the existing GraphQL schemas in a database",
                "    $ drasator graphql schema --list myDb",
                "",
                "* Adds the GraphQL schema to the database",
                "    $ drasator graphql schema --add starwars myDb starwars.graphqls",
                "",
                "* Prints the GraphQL schema with given name",
                "    $ drasator graphql schema --show starwars myDb",
                "",
                "* Remove the GraphQL schema with given name from the database"
                , "    $ drasator graphql schema --remove starwars myDb"})
public final class GraphQLSchemaCmd extends ConnectionCommand<Void> {

    // Database first, then the schema file, which is accepted only together with --add.
    @Arguments(required = true,
            description = "The name of the database or the full connection string of the database to connect to. " +
                    "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                    "Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
                    "Connection parameters specified like this can be overridden by specific options on the command. " +
                    "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
                    " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
                    "The subsequent argument is the GraphQL schema file if --add option is used.",
            title = {"database",
                    "schemaFile"})
    public final List<String> mArgs = Lists.newArrayList();

    protected String mDbName;
    protected File mSchemaFile;
    @Option(name = {"-a", "--add"}, title = "schemaName",
            description = "Adds a new GraphQL schema.")
    protected String mAddSchema = null;

    @Option(name = {"-s", "--show"}, title = "schemaName",
            description = "Prints the GraphQL schema with the given name.")
    protected String mGetSchema = null;

    @Option(name = {"-r", "--remove"}, title = "schemaName",
            description = "Removes a GraphQL schema from this database.")
    protected String mRemoveSchema = null;

    // Used only to detect conflicting flags, because execute lists schemas whenever no other
    // action is chosen.
    @Option(name = {"-l", "--list"}, arity = 0,
            description = "Lists the names of all GraphQL schemas in this database")
    public boolean isList = false;

    @Inject
    public GraphQLSchemaCmd(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Validate commands before execution
        validateCommands();
        // Any failure in the actions below, including reading the schema file, is rethrown wrapped
        // in a CliException.
        try {

            GraphQLSchemaManager aMgr = theConn.as(GraphQLConnection.class)
                    .schemas();

            // The order of the branches sets the precedence add, remove, show, then list, and
            // validateCommands has already ensured that at most one of them was given.
            if (mAddSchema != null) {
                // Add a new schema
                aMgr.addSchema(mAddSchema, GraphQLSchemas.read(Files.toString(mSchemaFile, Charsets.UTF_8)));

                System.out.println(get("graphql.schema.added", mAddSchema));
            } else if (mRemoveSchema != null) {
                // Remove existing schema
                aMgr.removeSchema(mRemoveSchema);

                System.out.println(get("graphql.schema.removed", mRemoveSchema));
            } else if (mGetSchema != null) {
                System.out.println(GraphQLSchemas.write(aMgr.getSchema(mGetSchema)));
            } else {
                // Names are sorted by their toString values into an immutable list, so the output
                // order is stable; for example, starwars and humans print as humans, then
                // starwars.
                List<String> aSchemas = Ordering.usingToString().immutableSortedCopy(aMgr.getSchemas());

                if (aSchemas.isEmpty()) {
                    // No schemas so display a message to indicate as much
                    System.out.println(get("graphql.no.schemas"));
                } else {
                    // Builds one row per schema name on System.out under the label "Schemas";
                    // output then writes the table.
                    TextTabularOutput aTable = new TextTabularOutput(System.out, "Schemas");

                    for (String aDatabase : aSchemas) {
                        aTable.addRow(aDatabase);
                    }

                    aTable.output();
                }
            }

        } catch (Exception e) {
            throw new CliException(e);
        }
    }

    // Collects the flag name of each requested action. Two or more, such as --add x together with
    // --list, fail with graphql.multiple.commands naming them, while zero or one passes.
    private void validateCommands() {
        List<String> commands = Lists.newArrayList();
        if (mAddSchema != null) {
            commands.add("--add");
        }
        if (mRemoveSchema != null) {
            commands.add("--remove");
        }
        if (mGetSchema != null) {
            commands.add("--show");
        }
        if (isList) {
            commands.add("--list");
        }

        if (commands.size() > 1) {
            throw new CliException(get("graphql.multiple.commands", commands));
        }
    }

    @Override
    protected String connectionString() {
        // Cached after the first call, so the argument checks below run only once.
        if (mDbName != null) {
            return mDbName;
        }
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);

            // Argument rules: one argument is valid unless --add is set, which fails with
            // graphql.schema.missing. Two are valid only with --add, the second being the schema
            // file. Three or more always fail with graphql.multiple.args.
            if (mArgs.size() > 2) {
                throw new CliException(get("graphql.multiple.args"));
            }

            if (mArgs.size() == 2) {
                if (mAddSchema == null) {
                    throw new CliException(get("graphql.multiple.args"));
                }

                mSchemaFile = new File(mArgs.get(1));
            } else if (mAddSchema != null) {
                throw new CliException(get("graphql.schema.missing"));
            }
        }

        return mDbName;
    }


}
