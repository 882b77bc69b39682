/*
 * Implements the "graphql schema" command, which adds, shows, removes or lists the GraphQL schemas
 * of one database through the connection's GraphQLSchemaManager. connectionString parses the
 * positional arguments, checks their count against --add and records the schema file. execute then
 * rejects more than one action flag and runs the chosen action, printing results or messages to
 * standard output. With no action flag the command lists the schemas, and any exception raised
 * while acting is rethrown as a CliException.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.io.Files2;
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
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.util.List;

/**
 * Manage GraphQL schemas
 * @see GraphQLSchemas
 */
@Command(name = "schema",
		 description = "List, get, add or remove GraphQL schemas. The default action is listing existing schemas.",
		 examples={"* Lists the existing GraphQL schemas in a database",
				   "    $ drasator graphql schema --list myDb",
				   "",				   
				   "* Adds the GraphQL schema to the database",
				   "    $ drasator graphql schema --add starwars myDb starwars.graphqls",
				   "",
				   "* Prints the GraphQL schema with given name",
				   "    $ drasator graphql schema --show starwars myDb",
				   "",				   
				   "* Remove the GraphQL schema with given name from the database",
				   "    $ drasator graphql schema --remove starwars myDb"})
public final class GraphQLSchemaCmd extends ConnectionCommand<Void> {
    // Holds the database at index 0 and, only together with --add, the schema file at index 1;
    // connectionString rejects any other shape.
    @Arguments(title = {"database","schemaFile"},
               required = true,
               description = "The name of the database or the full connection string of the database to connect to." +
                             " If only the name is provided, the default server URL will be prepended to the name of the database in order to construct the connection string." +
                             " Connection parameters such as ';reasoning=true' can be included in the provided database name." +
                             " Connection parameters specified like this can be overridden by specific options on the command." +
                             " The default server URL will be read from the JVM argument 'drasator.default.cli.server'." +
                             " If the JVM argument is not set, the default value 'http://localhost:5820' is used." +
                             " If the server URL has no explicit port value, the default port value '5820' is used. " +
                             " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https." +
                             " The subsequent argument is the GraphQL schema file if --add option is used.")
    public final List<String> mArgs = Lists.newArrayList();
    protected String mDbName;
    protected File mSchemaFile;
    @Option(name = {"-a", "--add"},
    		title = "schemaName",
    		description = "Adds a new GraphQL schema.")
    protected String mAddSchema = null;
    @Option(name = {"-s", "--show"},
    		title = "schemaName",
    		description = "Prints the GraphQL schema with the given name.")
    protected String mGetSchema = null;    
    @Option(name = {"-r", "--remove"},
    		title = "schemaName",
    		description = "Removes a GraphQL schema from this database. Use '*' to remove all schemas.")
    protected String mRemoveSchema = null;
    
    // With arity 0, --list is a bare flag that takes no value; listing also happens when no action
    // option is given at all.
    @Option(name = {"-l", "--list"},
            description = "Lists the names of all GraphQL schemas in this database",
            arity = 0)
    public boolean isList = false;
    
    @Inject
    public GraphQLSchemaCmd(PasswordReader theReader) {
        super(theReader);
    }
        
	@Override
	public void execute(final Connection aConn) throws DrasatorException {
		// Runs before any schema manager call, so conflicting flags fail before the database is
		// queried or changed.
		validateCommands();		
        try {
            
            final GraphQLSchemaManager aMgr = aConn.as(GraphQLConnection.class).schemas();
            
            // validateCommands allows at most one action flag, so the add, remove, show order
            // matters only in that everything else falls through to listing.
            if (mAddSchema != null) {            	
            	// The file named by the second argument is read as UTF-8 and parsed by
            	// GraphQLSchemas.read before being stored under the --add name; read or parse
            	// failures reach the catch below.
            	aMgr.addSchema(mAddSchema, GraphQLSchemas.read(Files2.toString(mSchemaFile.toPath(), Charsets.UTF_8)));
            	System.out.println(get("graphql.schema.added", mAddSchema));
            	
            } else if (mRemoveSchema != null) {
            	// "*" clears every schema rather than removing a schema literally named "*".
            	if (mRemoveSchema.equals("*")) {
            		aMgr.clearSchemas();
            		System.out.println(get("graphql.schema.removed.all", mRemoveSchema));
            	}
            	else {
            		aMgr.removeSchema(mRemoveSchema);
            		System.out.println(get("graphql.schema.removed", mRemoveSchema));
            	}
            	
            } else if (mGetSchema != null) {
            	System.out.println(GraphQLSchemas.write(aMgr.getSchema(mGetSchema)));
            	
            } else {
            
            	// Names are sorted by their string form into an immutable list so the output order
            	// is stable, and an empty result prints a message instead of an empty table.
            	final List<String> aSchemas = Ordering.usingToString().immutableSortedCopy(aMgr.getSchemas());
            
            	if (aSchemas.isEmpty()) {
            		System.out.println(get("graphql.no.schemas"));
            	}
            	else {
            		final TextTabularOutput aTable = new TextTabularOutput(System.out, new String[] { "Schemas" });
            		for(final String aDatabase : aSchemas) {
            			aTable.addRow(aDatabase);
            		}
            		aTable.output();
            	}
            }
            
        } catch (final Exception e) {
            // Everything is wrapped here, including DrasatorException from the manager, so the
            // caller always receives a CliException.
            throw new CliException(e);
        }
	}

	// Collects each action flag that was given and fails with graphql.multiple.commands, listing
	// them, when more than one is present; for example, "--add s --list" yields [--add, --list].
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

	// Parses the arguments once and caches the database name in mDbName, so later calls return it
	// directly. Example: "--add starwars myDb starwars.graphqls" gives mDbName "myDb" and
	// mSchemaFile starwars.graphqls, while "--show starwars myDb x.graphqls" fails with
	// graphql.multiple.args.
	@Override
	protected String connectionString() {		
        if (mDbName != null) {
            return mDbName;
        }
        // With no arguments this returns null and leaves mSchemaFile unset.
        if (mArgs == null || mArgs.isEmpty()) {
        	return mDbName;
        }
        mDbName = mArgs.get(0);
        if (mArgs.size() > 2) {
        	 throw new CliException(get("graphql.multiple.args"));
        }
        if (mArgs.size() == 2) {
        	if (mAddSchema == null) {
        		throw new CliException(get("graphql.multiple.args"));
            }
            mSchemaFile = new File(mArgs.get(1));
        } else {
        	// A lone database argument together with --add means the schema file is missing.
        	if (mAddSchema != null) {
        		throw new CliException(get("graphql.schema.missing"));
        	}
        }
		return mDbName;
	}	
}
