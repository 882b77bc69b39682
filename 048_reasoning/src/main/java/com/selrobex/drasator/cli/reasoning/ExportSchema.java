/*
 * Prints a database's schema, either as colour-highlighted human-readable text or in a named RDF
 * format. execute fetches the namespaces and the schema statements once, then hands both to
 * ExpressionWriter when no format is given, or to CliUtil.writeGraph after resolving the format
 * name.
 */
package com.selrobex.drasator.cli.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Exports the schema of a database to the command-line in a user-friendly format with syntax highlighting by default
 * or in the RDF format given with a {@code --format} argument.</p>
 *
 */
@Command (name = "schema",
description = "Exports the contents of the schema.",
examples = { "* Export the schema of the database in human-friendly format:",
             "    $ drasator reasoning schema myDB",
             "",
             "* Export the schema of the database without syntax highlighting:",
             "    $ drasator reasoning schema --no-color myDB",
             "",
             "* Export the schema of the database in turtle format:",
             "    $ drasator reasoning schema -f turtle myDB"})
public final class ExportSchema extends ReasoningConnectionCommand {

    // Returned unchanged by connectionString as the connection target.
    @Arguments(
            required = true,
            description = "The name of the database or the full connection string of the database to connect to. "
                    + "If only the name is provided, the default server URL will be pre-pended to the name "
                    + "of the database in order to construct the connection string. Connection parameters such "
                    + "as ';reasoning=true' can be included in the provided database name. Connection parameters "
                    + "specified like this can be overridden by specific options on the command. The default server URL "
                    + "will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the "
                    + "default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the "
                    + "default port value '5820' is used.  To use a secure connection, you should specify the full "
                    + "connection string and postfix 's' to the protocol, e.g. snarls or https.",
            title = "database"
    )
    public String mDbName;

    // An empty or null value selects the human-readable writer instead of an RDF format.
    @Option(name = {"-f", "--format"},
            description = "Result format for output [NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS]",
            title = "resultFormat")
    public final String mFormat = null;

    // Only affects the human-readable branch, where it sets the writer's ANSI_COLOR option to its
    // negation, so colours are on by default.
    @Option(name = "--no-color",
            description = "Do not use ANSI syntax highlighting in the output. Note that syntax highlighting is used only when"+
                    "an output format is not provided so this option is not needed if you specify an output format.",
            title = "",
            arity = 0
    )
    public boolean mNoColors = false;

    @Inject
    public ExportSchema(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cli.reasoning.ReasoningConnectionCommand#connectionString()
     */
    @Override
    protected String connectionString() {
        return mDbName;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see ReasoningConnectionCommand#execute(com.selrobex.drasator.api.reasoning.ReasoningConnection)
     */
    @Override
    protected void execute(ReasoningConnection theConn) throws DrasatorException {
        // The namespaces are fetched once and supply prefixes to whichever writer is used; the
        // cast below passes them as a raw Iterable.
        Namespaces namespaces = theConn.namespaces();
        // The schema is exported before the format is checked, so it is fetched even when the
        // format name turns out to be unknown.
        final Iterable<Statement> aSchema = theConn.exportSchema();

        if (Strings.isNullOrEmpty(mFormat)) {
            String aOutput = new ExpressionWriter((Iterable) namespaces, Options.of(OntologyWriterOptions.ANSI_COLOR, !mNoColors))
                    .write(aSchema)
                    .toString();
            System.out.println(aOutput);
        }
        else {
            RDFFormat aFormat = CliUtil.getFormat(mFormat);
            // An unrecognised format name prints a message listing the supported formats and
            // returns normally, with no schema output and no exception.
            if (aFormat == null) {
                System.out.println(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
                return;
            }
            CliUtil.writeGraph(aSchema, aFormat, (Iterable) namespaces, System.out);
        }
    }
}
