/*
 * Runs the schema command, which exports the database schema from a reasoning connection. With no
 * format given, the statements are rendered by ExpressionWriter as human-readable text, with ANSI
 * colors unless --no-color is set. With a format, the named RDF format is looked up and the schema
 * is written through CliUtil.writeGraph. The database namespaces are used for rendering in both
 * cases.
 */
package com.selrobex.drasator.cli.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * Export the schema.
 */
@Command(name="schema",
         description="Exports the contents of the schema.",
         examples={
            "* Export the schema of the database in human-friendly format:",
            "    $ drasator reasoning schema myDB",
            "",
            "* Export the schema of the database without syntax highlighting:",
            "    $ drasator reasoning schema --no-color myDB",
            "",
            "* Export the schema of the database in turtle format:",
            "    $ drasator reasoning schema -f turtle myDB"
         })
public final class ExportSchema extends ReasoningConnectionCommand {

    // Returned as-is by connectionString to build the connection.
    @Arguments(required=true,
            description="The name of the database or the full connection string of the " +
                        "database to connect to. If only the name is provided, the default " +
                        "server URL will be pre-pended to the name of the database in order to " +
                        "construct the connection string. Connection parameters such as " +
                        "';reasoning=true' can be included in the provided database name. " +
                        "Connection parameters specified like this can be overridden by " +
                        "specific options on the command. The default server URL will be " +
                        "read from the JVM argument 'drasator.default.cli.server'. If the " +
                        "JVM argument is not set, the default value 'http://localhost:5820' is " +
                        "used. If the server URL has no explicit port value, the default port " +
                        "value '5820' is used.  To use a secure connection, you should specify " +
                        "the full connection string and postfix 's' to the protocol, e.g. https.",
            title="database")
    public String mDbName;

    // Null or empty selects the human-readable path in execute.
    @Option(description="Result format for output [NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS]",
            name={"-f", "--format"},
            title="resultFormat")
    public final String mFormat = null;

    // Read only on the human-readable path; formatted RDF output is never colored.
    @Option(name="--no-color",
            description="Do not use ANSI syntax highlighting in the output. Note that syntax highlighting is used only when" +
                        "an output format is not provided so this option is not needed if you specify an output format.",
            title="", arity=0)
    public boolean mNoColors = false;

    @Inject
    public ExportSchema(PasswordReader theReader) {
        super(theReader);
    }


    // Unlike ExplainInference, there is no input argument to split off, so the database argument
    // is returned directly.
    protected String connectionString() {
        return mDbName;
    }


    @Override
    protected void execute(final ReasoningConnection theConn) throws DrasatorException {
        // The namespaces are fetched once and shared by both output paths.
        NamespacesInfo info = theConn.namespaces();
        // The schema is fetched before the format is checked, so an unknown format name is
        // reported only after the export call.
        Iterable<Statement> aSchema = theConn.exportSchema();
        // Strings.isNullOrEmpty treats an empty format string the same as an absent option.
        // ANSI_COLOR is the negation of mNoColors, so colors are on by default.
        if (Strings.isNullOrEmpty(mFormat)) {
            // If no export format is given print in human-readable format with syntax highlighting
            String aOutput = new ExpressionWriter(info,
                    Options.of(OntologyWriterOptions.ANSI_COLOR, !mNoColors))
                    .write(aSchema).toString();
            System.out.println(aOutput);
        }
        else {
            // This single-argument lookup returns null for an unrecognized name, which the next
            // check handles.
            RDFFormat aFormat = CliUtil.getFormat(mFormat);
            if (aFormat == null) {
                // An unknown format is reported with the list of supported formats, and the method
                // returns normally without throwing and without writing any schema.
                System.out.println(get("query.error.noformat", mFormat,
                        "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS"));
                return;
            }

            // The same namespaces info is passed so the RDF writer can use the database prefixes.
            CliUtil.writeGraph(aSchema, aFormat, info, System.out);
        }
    }
}
