/*
 * Command-line command that runs SHACL validation on a database and writes the validation report
 * as RDF to standard output. The execute method builds one namespace list from the connection and
 * adds the SHACL prefix if it is missing. That list is used both to create the writer and to parse
 * every IRI given on the command line. The reporter is configured from the options and writes into
 * the writer between its start and end calls. The positional arguments reach the parent class
 * through getArgs.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command (
         name = "report",
         description = "Integrity Constraint Validation command that validates SHACL constraints and generates a SHACL validation report as defined in the SHACL specification. Note that if there are other constraints in the database they will not be validated by this command.",
         examples = {
	                  "* Validate the SHACL constraints already loaded to the database:", "    $ drasator icv report myDb",
	                  "",
	                  "* Validate only the specified named graphs:",
	                  "    $ drasator icv report --named-graph http://example.org/graph1 http://example.org/graph2 -- myDb",
         }
)
public final class ICVReport extends ICVWithOptionalConstraints {

	// The value is resolved to an RDF format by CliUtil.getFormat in execute, so it must be a name
	// that method accepts; the default is the name of PRETTY_TURTLE.
	@Option(
	        name = "--output-format",
	        description = "Output RDF Format for the validation report. One of [NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS, JSONLD]",
	        title = "Output Format"
	)
	public String mOutputFormat = RDFFormats.PRETTY_TURTLE.name();
	
    @Arguments (
            required = true,
            description = "The name of the database or the full connection string of the database to connect to. " +
                          "If only the name is provided, the default server URL will be pre-pended to the name of " +
                          "the database in order to construct the connection string. Connection parameters " +
                          "such as ';reasoning=true' can be included in the provided database name. Connection " +
                          "parameters specified like this can be overridden by specific options on the " +
                          "command. The default server URL will be read from the JVM argument " +
                          "'drasator.default.cli.server'. If the JVM argument is not set, the default value " +
                          "'http://localhost:5820' is used. If the server URL has no explicit port value, " +
                          "the default port value '5820' is used. " +
                          " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
                          "Then optionally the list of files which contain SHACL Constraints.",
            title = { "dbname", "constraint_files" }
    )
    public List<String> mArgs;
    
    // Passed unchanged to the reporter's countLimit. The description says -1 returns every result,
    // and the default of 100 caps results, not triples.
    @Option (
            name = { "-l", "--limit" },
            title = "limit",
            description = "Limits the number of validation results returned. The default limit is 100. " +
            		"Note that, each validation result will be serialized using multiple triples so the number of triples in the report might be higher than this limit. " +
            		"If a limit of '-1' is specified, all validation results will be returned."
    )
    public int mLimit = 100;
    
    // Entries are parsed as IRIs against the same namespace list as the writer, so prefixed names
    // resolve with the database prefixes plus sh. An empty list leaves node selection to the
    // reporter.
    @Option (
            name = "--nodes",
            arity = Integer.MAX_VALUE,
            title = "nodes",
            description = "The list of node IRIs that should be validated, if none are specified, all the nodes in the database are validated."
    )
    public List<String> mNodes = Lists.newArrayList();

    @Option (
            name = "--shapes",
            arity = Integer.MAX_VALUE,
            title = "shapes",
            description = "The list of shape IRIs that should be validated, if none are specified, all the SHACL shapes will be validated."
    )
    public List<String> mShapes = Lists.newArrayList();

    @Option (
            name = "--simple-target",
            description = "If true, sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations."
    )
    public boolean simpleTarget = false;

    // Inverted when passed to the reporter, so the default false turns CACHING_ENABLED on.
    @Option (
            name = "--skip-cache",
            description = "If true, do not check if there's a cache node containing the graph to be validated. Takes effect only if a named graph has been specified " +
                          "with the -g/--named-graph option."
    )
    public boolean mSkipCache = false;

    // Guice supplies the password reader, which goes straight to the parent command.
    @Inject
    public ICVReport(PasswordReader theReader) {
        super(theReader);
    }

    public void execute(final Connection theConn) throws DrasatorException {

        // The ICV view of the connection supplies the reporter; the plain connection is still used
        // for its namespaces.
        final ICVConnection conn = theConn.as(ICVConnection.class);

        // The namespaces are copied into a mutable list so the sh prefix can be appended without
        // touching the connection.
        final List<Namespace> namespaces = Lists.newArrayList(theConn.namespaces());

        // Add sh namespace if it is not in the DB
        if (!namespaces.stream().anyMatch(ns -> ns.iri().equals(SHACL.namespace))) {
            // The check above matches on the IRI alone, so a namespace already bound to the SHACL
            // IRI under another prefix stops sh from being added.
            namespaces.add(Values.namespace("sh", "http://www.w3.org/ns/shacl#"));
        }

        // The namespace list is wrapped as immutable namespaces, which fixes the prefixes the
        // serialized report uses.
        final RDFWriter aWriter = RDFWriters.to(System.out,
                CliUtil.getFormat(mOutputFormat),
                new ImmutableNamespaces(namespaces)).get();

        // The writer is started before report runs and ended after it returns, so all report
        // triples fall inside one document.
        aWriter.start();

        conn.as(ICVConnection.class)
            .reporter()
            .countLimit(mLimit)
            .graphs(getActiveGraphs(namespaces))
            .constraints(getConstraints(namespaces))
            .shapes(CliUtil.readIRIs(mShapes, namespaces))
            .nodes(Lists.<Value>newArrayList(CliUtil.readIRIs(mNodes, namespaces)))
            .option(ValidationOptions.TARGET_CLASS_SIMPLE, this.simpleTarget)
            .option(ValidationOptions.CACHING_ENABLED, !this.mSkipCache)
            .report(aWriter);

        aWriter.end();
    }

    // Gives the parent command the positional arguments, which start with the database name or
    // connection string.
    @Override
    protected List<String> getArgs() {
        return mArgs;
    }
}
