/*
 * Implements the 'data model' command. It asks the connected database to generate a data model
 * from an input source and writes that model to standard output in the chosen output format.
 * execute first checks the provenance and format pairing and resolves a writer, then builds
 * generator options from the limit, graph and provenance flags, and calls generateModel. It then
 * builds writer options from the database namespaces, the RDFS or schema.org choice and the
 * optional RDF serialization. Connecting is left to the base class, which takes its target from
 * connectionString.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelOwlWriter;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.DataModelWriters;
import com.drasator.stark.io.RDFFormat;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "model",
          description = "Generates a data model from the specified input and outputs the model in the desired format.",
          examples = {"* Generate a data model from the RDFS/OWL schema into a GraphQL schema:",
                      "    $ drasator data model --input OWL --output GraphQL myDb > schema.graphqls",
                      "",
                      "* Convert the SHACL schema into SQL table mappings that can be used by Drasator's BI/SQL server:",
                      "    $ drasator data model --input SHACL --output SQL myDb > tableMappings.ttl",
                      ""})
public final class DataModel extends ReasonableConnectionCommand<Void> {

    // The default is the name of DataModelFormat.OWL, which execute resolves back to a format with
    // forName.
    @Option(name = "--input",
            title = "input",
            description = "The input source that will be used to generate the data model. Valid values are [OWL, SHACL, VIRTUAL]. Default is OWL.")
    public String mInput = DataModelFormat.OWL.getName();

    @Option(name = "--output",
            title = "output",
            description = "The output format for serializing the data model. Valid values are [GraphQL, OWL, SHACL, SQL, TEXT]. Default is TEXT.")
    public String mOutput = DataModelFormat.TEXT.getName();

    @Option(name = {"-f", "--format"},
            description = "RDF format for outputs that are serialized in RDF. Allowed RDF formats are " +
                          "[NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD].",
            title = "RDF Format")
    public String mFormat;

    // This flag is only valid with SHACL output, and execute rejects any other pairing.
    @Option(name = "--include-provenance",
            description = "Whether to include provenance metadata with the model.",
            title = "include provenance")
    public boolean mIncludeProvenance = false;

    // -1 means no limit. execute passes a limit only when the value is above zero, so 0 also
    // leaves it unset.
    @Option(name = "--input-limit",
            description = "(Applicable to OWL input without reasoning) Limit the number of triples that will be read from the input graphs " +
                         "to generate the data model. If there are more triples in the input graphs the data model generation will fail.",
            title = "N")
    public int mLimit = -1;

    // Starts as an empty list, so execute can call isEmpty without a null check. The values are
    // read as IRIs against the database's namespaces.
    @Option(name = {"-g", "--graph"},
            arity = Integer.MAX_VALUE,
            title = "named graph(s)",
            description = "(Applicable to OWL input without reasoning) The named graphs from which the data model will be generated. " +
                          "By default all the named graphs with schema information will be used.")
    public List<String> mNamedGraphs = Lists.newArrayList();

    // Inverted into USE_SCHEMA_ORG for the writer, so the default false keeps the schema.org
    // properties.
    @Option(name = "--rdfs-domain-range",
            description = "(Applicable to OWL output) Use RDFS domain and range properties instead of schema.org domainIncludes and rangeIncludes properties.",
            arity = 0)
    public boolean mRrdfsDomainRange = false;

    @Arguments(required = true,
               description = "The name of the database or the full connection string of the database to connect to. " +
                             "If only the name is provided, the default server URL will be prepended to the name of " +
                             "the database in order to construct the connection string. Connection parameters " +
                             "such as ';reasoning=true' can be included in the provided database name. Connection " +
                             "parameters specified like this can be overridden by specific options on the command. " +
                             "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                             "If the JVM argument is not set, the default value 'http://localhost:5820' is used. If " +
                             "the server URL has no explicit port value, the default port value '5820' is used.  " +
                             "To use a secure connection, you should specify the full connection string and postfix " +
                             "'s' to the protocol, e.g. https.",
               title = "database")
    public String mDbName;

    @Inject
    public DataModel(final PasswordReader theReader) {
        super(theReader);
    }

    // Both format names are resolved before any model is generated. A bad provenance pairing or an
    // output format with no registered writer therefore fails before the server is asked for a
    // model.
    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        DataModelFormat aInputFormat = DataModelFormat.forName(mInput);
        DataModelFormat aOutputFormat = DataModelFormat.forName(mOutput);
        // Example: --include-provenance with --output TEXT throws here, while the same flag with
        // --output SHACL passes.
        if (mIncludeProvenance && aOutputFormat != DataModelFormat.SHACL) {
            throw new IllegalArgumentException("Output format SHACL required with option --include-provenance.");
        }
        // getWriter yields an Optional, and an absent writer becomes an IllegalArgumentException
        // that names the format.
        DataModelWriter aWriter = DataModelWriters.getWriter(aOutputFormat).orElseThrow(() -> new IllegalArgumentException("Cannot write schema in " + aOutputFormat + " format"));

        // INCLUDE_PROVENANCE_VIRTUAL is always set, true or false, so the generator receives an
        // explicit value.
        Options aInputOptions = Options.create()
                                       .set(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL, mIncludeProvenance);
        if (mLimit > 0) {
            aInputOptions.set(DataModelGeneratorOptions.INPUT_SIZE_LIMIT, mLimit);
        }
        if (!mNamedGraphs.isEmpty()) {
            // The graph names are converted to IRIs using the connection's namespaces and passed
            // to the generator as INPUT_GRAPHS.
            aInputOptions.set(DataModelGeneratorOptions.INPUT_GRAPHS, CliUtil.readIRIs(mNamedGraphs, theConn.namespaces()));
        }
        // The fully qualified name avoids a clash with this command class, which is also called
        // DataModel.
        com.drasator.model.DataModel aModel = theConn.generateModel(aInputFormat, aInputOptions);

        // The writer gets the database's namespaces and the schema.org choice.
        Options aOutputOptions = Options.create().set(DataModelWriterOptions.NAMESPACES, theConn.namespaces())
                                        .set(DataModelOwlWriter.USE_SCHEMA_ORG, !mRrdfsDomainRange);
        // The RDF serialization is set only when -f is given.
        if (mFormat != null) {
            // CliUtil.getFormat turns the -f text into an RDFFormat for the writer.
            RDFFormat aFormat = CliUtil.getFormat(mFormat);
            aOutputOptions.set(DataModelWriterOptions.SERIALIZATION_FORMAT, aFormat);
        }
        // The model goes to standard output, so it can be redirected to a file as the examples
        // show.
        aWriter.write(System.out, aModel, aOutputOptions);
    }

    // Supplies the positional database argument, either a name or a full connection string, as the
    // connection target.
    @Override
    protected String connectionString() {
        return mDbName;
    }
}
