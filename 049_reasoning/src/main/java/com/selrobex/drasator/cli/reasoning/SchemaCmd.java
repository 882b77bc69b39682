/*
 * Implements the reasoning schema command, which lists, adds, removes or exports the reasoning
 * schemas of a database. validateCommands runs first and allows at most one of --add, --remove,
 * --show and --list. It also requires --graphs with --add and refuses it otherwise. execute then
 * branches in the order list, add, remove, and falls back to exporting a schema, which covers both
 * --show and no action option. The export is printed with ExpressionWriter when no format is
 * given, or written as RDF in the chosen format.
 */
package com.selrobex.drasator.cli.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.api.reasoning.SchemaManager;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * Command for managing user-defined reasoning schemas.
 *
 */
@Command(name = "schema", description = "Management of reasoning schemas.",
        examples = {
            "* Export the default schema of the database in human-friendly format:",
            "    $ drasator reasoning schema myDB",
            "",
            "* Export the default schema of the database without syntax highlighting:",
            "    $ drasator reasoning schema --no-color myDB",
            "",
            "* Export the default schema of the database in turtle format:",
            "    $ drasator reasoning schema -f turtle myDB",
            "",
            "* Export the given named schema:",
            "    $ drasator reasoning schema --show mySchema myDB",
            "",
            "* Set the named graphs for the default schema:",
            "    $ drasator reasoning schema --add default --graphs :myGraph http://example.com/anotherGraph -- myDB",            
            "",
            "* Add a new named schema to the database for the given named graphs:",
            "    $ drasator reasoning schema --add mySchema --graphs :myGraph http://example.com/anotherGraph -- myDB",
            "",
            "* Remove a named schema from the database:",
            "    $ drasator reasoning schema --remove mySchema myDB",
            "",
            "* List all the named schemas:",
            "    $ drasator reasoning schema --list myDB"
        }
)
public final class SchemaCmd extends ConnectionCommand<Void> {

    // When null or empty, the export uses ExpressionWriter output; otherwise the format is looked
    // up with CliUtil.getFormat. The list, add and remove branches ignore it.
    @Option(
         description = "Result format for output [NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD]",
         name = {"-f", "--format"},
         title = "resultFormat"
    )
    public final String mFormat = null;

    @Arguments(
         description = "The name of the database or the full connection string of the database to connect to. If only the name is " +
                "provided, the default server URL will be prepended to the name of the database in order to construct the connection string. " +
                "Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters " +
                "specified like this can be overridden by specific options on the command. The default server URL will be read from the " +
                "JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' " +
                "is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, " +
                "you should specify the full connection string and postfix 's' to the protocol, e.g. https.",
         title = "database",
         required = true
    )
    public String mDbName;

    // Read only in the ExpressionWriter branch, where it turns off the ANSI_COLOR writer option.
    @Option(
            name = "--no-color",
            title = "",
            description = "Do not use ANSI syntax highlighting in the output. Note that syntax highlighting is used " +
                          "only when an output format is not provided so this option is not needed if you specify an " +
                          "output format.",
            arity = 0
    )
    public boolean mNoColors = false;

    // Starts as an empty list rather than null, which lets validateCommands call isEmpty on it
    // directly.
    @Option(
        name = { "-g", "--graphs", "--named-graphs" },
        title = "named graph(s)",
        description = "Named graph(s) to associate with a schema. Only valid with --add option",
        arity = Integer.MAX_VALUE
    )
    public List<String> mAddGraphs = Lists.newArrayList();

    @Option(name = { "-l", "--list" },
            description = "Lists the names of all schemas in this database",
            arity = 0
    )
    public boolean isList = false;

    @Option(
            name = {"-a", "--add"},
            title = "schemaName",
            description = "Adds a new reasoning schema with the given name. The named graphs for the schema should be " +
                          "provided with the {-g, --graphs} option. If the schema already exists its named graph " +
                          "setting wil lbe overridden."
    )
    protected String mAddSchema = null;

    // Read by getReasoningSchema and counted by validateCommands; the export branch never uses it
    // directly.
    @Option(
            name = {"-s", "--show"},
            title = "schemaName",
            description = "Exports the contents of the specified schema with the given name."
    )
    protected String mShowSchema;

    @Option(
            name = {"-r", "--remove"},
            title = "schemaName",
            description = "Removes the reasoning schema with the given name."
    )
    protected String mRemoveSchema = null;

    @Inject
    public SchemaCmd(final PasswordReader theReader) {
        super(theReader);
    }

    protected String connectionString() {
        return mDbName;
    }

    // The export branch calls exportSchema without a name, so --show reaches the connection only
    // through this override. Without --show, the schema named default is used.
    @Override
    protected String getReasoningSchema() {
        return mShowSchema != null ? mShowSchema : "default";
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        validateCommands();

        // Unlike in ReasoningConnectionCommand, this conversion is not wrapped, so whatever as()
        // throws propagates unchanged.
        final ReasoningConnection aConn = theConn.as(ReasoningConnection.class);
        final Iterable<Namespace> aNamespaces = aConn.namespaces();
        final SchemaManager aMgr = aConn.getSchemaManager();

        if (isList) {
            // Sorts the names by toString, then moves default to the front whether or not
            // getSchemas returned it. For schemas b, default and a, the sorted list is a, b,
            // default, and the rows come out as default, a, b.
            final List<String> aSchemas = Ordering.usingToString().sortedCopy(aMgr.getSchemas());
            aSchemas.remove("default");
            aSchemas.add(0, "default");
            final TurtleValueWriter aWriter = new TurtleValueWriter(aNamespaces);            
            final String[] aColumns = new String[] { "Schema", "Graphs" };
            final TextTabularOutput aTable = new TextTabularOutput(System.out, aColumns);
            
            for (final String aDatabase : aSchemas)
            {
            	// Each row pairs the schema name with its graphs, rendered by a TurtleValueWriter
            	// built with the database namespaces and joined by a comma and a space.
            	final Object[] aRow = new Object[] { aDatabase, FluentIterable.from(aMgr.getSchemaGraphs(aDatabase)).transform(value -> aWriter.write(value)).join(Joiner.on(", ")) };
            	aTable.addRow(aRow);
            }
            
            aTable.output();
        } else if (mAddSchema != null) {
            // The graph arguments are resolved against the database namespaces, so prefixed names
            // such as :myGraph are accepted.
            aMgr.setSchemaGraphs(mAddSchema, CliUtil.readIRIs(mAddGraphs, aNamespaces));
            System.out.println(get("schema.added", mAddSchema));
        } else if (mRemoveSchema != null) {
            aMgr.removeSchema(mRemoveSchema);
            System.out.println(get("schema.removed", mRemoveSchema));
        } else {
            // Reached for --show and also when no action option is given.
            final Iterable<Statement> aSchema = aConn.exportSchema();            
            if (Strings.isNullOrEmpty(mFormat)) {
                final String aOutput = new ExpressionWriter(aNamespaces, Options.of(OntologyWriterOptions.ANSI_COLOR, !mNoColors)).write(aSchema).toString();
            	System.out.println(aOutput);
            } else {
                final RDFFormat aFormat = CliUtil.getFormat(mFormat);
                // An unrecognised format prints the accepted formats and returns without writing
                // anything or raising an error.
                if (aFormat == null) {
                    System.out.println(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD"));
                    return;
                }
                CliUtil.writeGraph(aSchema, aFormat, aNamespaces, System.out);
            }
        }
    }

    // Collects the action options that were set so that a conflict message can name them. For
    // --add s --remove t the list is [--add, --remove], and the command fails before the schema
    // manager is used.
    private void validateCommands() {
        final List<String> commands = Lists.newArrayList();
        
        if (mAddSchema != null) { commands.add("--add"); }
        if (mRemoveSchema != null) { commands.add("--remove"); }
        if (mShowSchema != null) { commands.add("--show"); }
        if (isList) { commands.add("--list"); }

        if (commands.size() > 1) { throw new CliException(get("schema.multiple.commands", commands)); }

        // --add without --graphs is rejected, and so is --graphs given with any other action or
        // with none.
        if (mAddSchema != null) {
            if (mAddGraphs.isEmpty()) {
                throw new CliException(get("schema.graphs.missing", commands));
            }
        } else {
            if (!mAddGraphs.isEmpty()) {
                throw new CliException(get("schema.graphs.unexpected", commands));
            }
        }
    }
}
