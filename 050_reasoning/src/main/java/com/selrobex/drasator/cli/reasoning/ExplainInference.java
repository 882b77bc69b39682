/*
 * Runs the explain command, which asks a reasoning connection for explanations of one given axiom
 * or of the database's inconsistency and prints them. connectionString splits the positional
 * arguments into the database name and the axiom input, and caches the name. execute reads mInput,
 * which only connectionString sets, so connectionString must run before execute. The input is
 * parsed into statements and checked to hold exactly one non-declaration axiom. It is then turned
 * into an Axiom and handed to the explainer, which is set up for named graphs, merging and a limit
 * before its proofs are read and written through ExplanationCliUtil.
 */
package com.selrobex.drasator.cli.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Print the minimal triples to explain an inference or inconsistency.
 */
@Command(name="explain",
         description="Provide the explanation for an inference or inconsistency.",
         discussion=
                 "Returns an explanation for the inference in the given file or for the inconsistency of the database. " +
                 "If provided, the input file should contain a single axiom. " +
                 "The explanation output is the minimal set of asserted statements in the database that are needed for the inference to hold. " +
                 "The statements in the explanation can be rendered in any RDF format but by default they will be rendered in a concise, " +
                 "human-readable, text format. " +
                 "There is also a proof tree format where the statements are rendered in hierarchical structure. " +
                 "Nodes in the proof tree are grouped under inferred statements that make it easier to understand the explanation.",
         examples={
                 "* Show a single explanation of an inferred statement:",
                 "    $ drasator reasoning explain myDb \"ex:JohnDoe a ont:Person\"",
                 "",
                 "* Show up to 10 explanations along with named graph info and merge common explanations:",
                 "    $ drasator reasoning explain -l 10 --merge " +
                 "--print-named-graphs myDb \":Employee rdfs:subClassOf :Person\"",
                 "",
                 "* Read axiom to explain from a file and output the explanation in Turtle format:",
                 "    $ drasator reasoning explain -o turtle myDb axiomToExplain.ttl"
         })
final class ExplainInference extends ReasoningConnectionCommand {

    // The first element is the database. The optional second element is the axiom input, either a
    // file name or an RDF string. connectionString ignores any further elements.
    @Arguments(required = true,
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
                        "the full connection string and postfix 's' to the protocol, e.g. https. " +
                        "The subsequent argument is the inference to explain. This can either be "+
                        "a file name or an RDF string. When Turtle string is given as an "+
                        "argument the prefixes stored in the database can be omitted.",
            title= {"database", "input"})
    public List<String> mArgs;

    // When true, the explainer comes from explainInconsistency, and mInput is neither required nor
    // read.
    @Option(name={"-i", "--inconsistency"},
            description="Explain inconsistency of the database")
    public boolean mInconsistency = false;

    // Named graphs are also computed without this flag whenever the resolved output format
    // supports contexts.
    @Option(name={"--print-named-graphs"},
            description="Retrieves and prints the source named graphs for triples in the explanation. " +
                        "If this option is enabled, the output format should support named graphs too.")
    public boolean mNamedGraphs = false;

    // Passed unchanged to countLimit; this class does no range check on it.
    @Option(name={"-l", "--limit"},
            title="limit", 
            description="Limits the number of explanation returned. The default limit is 1. "+
                        "Note that, when a RDF output format is selected and the limit is set to higher than 1, " +
                        "there is no way to distinguish which triple in the output belongs to which explanation. " +
                        "In TEXT and TREE outputs there will be an empty line separating different explanations.")
    public int mLimit = 1;

    // When set, mergeExplanations is called on the explainer before the limit is applied, whatever
    // the output format.
    @Option(name={"-m", "--merge"},
            description="Merge proof trees with common nodes. This works only with TREE format and when the limit is is set higher than 1.")
    public boolean mMerge = false;

    // Passed with the database namespaces to CliUtil.readGraph to parse mInput; it stays null when
    // the option is absent.
    @Option(description = "Input data format: NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS",
            name = {"-f", "--format"},
            title = "format")
    public String mRdfFormat;

    // Resolved by ExplanationCliUtil.getExplanationFormat. Null or TREE gives the tree format,
    // TEXT gives the text format, and any other name is looked up as an RDF format.
    @Option(description = "Output format for the explanation: [TEXT, TREE, NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS]. " +
                          "The default format is \'TEXT\' where the explanation is rendered in a concise, human-readable format." ,
            name = {"-o", "--output-format"},
            title = "format")
    public String outputRdfFormat;

    // Set only by connectionString, from the second argument; null when just one argument was
    // given.
    protected String mInput;

    // Caches the first argument. Once it is non-null, connectionString returns it without reading
    // mArgs again.
    protected String mDbName;

    @Inject
    public ExplainInference(PasswordReader theReader) {
        super(theReader);
    }


    // Example: with args ["myDb", "ex:JohnDoe a ont:Person"], mDbName becomes "myDb", mInput
    // becomes the axiom string, and "myDb" is returned. With null or empty args, null is returned
    // and mInput stays null.
    protected final String connectionString() {

        // Extract the database name and the input from the command arguments
        if (mDbName != null) {
            return mDbName;
        }
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                mInput = mArgs.get(1);
            }
        }
        return mDbName;
    }

    /**
     * Explain the inference or the inconsistency of the given database.
     * @param theConn the Drasator Connection
     * @throws DrasatorException
     */
    @Override
    protected void execute(ReasoningConnection theConn) throws DrasatorException {
        try {
            // The same namespaces let prefixes be omitted when parsing the input and are used to
            // render the output.
            Namespaces namespaces = CliUtil.namespaces(theConn);

            // First create correct type of explainer based on the explanation type
            DrasatorExplainer aExplainer;
            if (mInconsistency) {
                aExplainer = theConn.explainInconsistency();
            }
            else {
                // Without a second argument there is nothing to explain, so the command stops
                // before any parsing.
                if (mInput == null) {
                    throw new CliException(get("explain.inference.error.nofile"));
                }

                // Parse the input into a graph
                Set<Statement> aInputGraph = CliUtil.readGraph(mInput, mRdfFormat, namespaces);

                // Runs before Axioms.fromStatements, so the conversion only ever sees a graph
                // holding a single real axiom.
                assertSingleAxiom(aInputGraph);

                // Build a Drasator expression to be explained
                Axiom aInputExpression = Axioms.fromStatements(aInputGraph);
                aExplainer = theConn.explain(aInputExpression);
            }

            // Makes available the source graphs with the proof statements
            RDFFormat aOutputFormat = ExplanationCliUtil.getExplanationFormat(outputRdfFormat);
            if (mNamedGraphs ||
                aOutputFormat != null && RDFFormats.supportsContexts(aOutputFormat)) {
                aExplainer.computeNamedGraphs();
            }

            if (mMerge) {
                aExplainer.mergeExplanations();
            }

            // The limit is set last, after the optional named-graph and merge settings and just
            // before proofs() is read.
            aExplainer.countLimit(mLimit);

            Iterable<Proof> aExplanations = aExplainer.proofs();

            // No proofs means the database is consistent or the axiom does not hold. A message is
            // printed and the method returns normally, without raising an error.
            if (Iterables.isEmpty(aExplanations)) {
                System.out.println(mInconsistency ?
                        get("explain.inference.error.consistent") :
                        get("explain.inference.error.inference.invalid"));
                return;
            }

            ExplanationCliUtil.writeProofs(aExplanations, aOutputFormat, namespaces);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised inside the try block is reported as an
            // unsupported format, with the exception text and the list of RDF formats.
            throw new CliException(get("cmd.error.unsupported.format", e.getMessage(),
                    "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS"));
        } catch (Exception e) {
            // Every other exception is wrapped in a CliException, and that can include the
            // CliExceptions thrown above.
            throw new CliException(e);
        }
    }

    // Accepts exactly one non-declaration axiom. A graph holding only declarations counts as
    // zero.
    private void assertSingleAxiom(final Set<Statement> theGraph) throws CliException {
        int aAxiomCount = getAxiomCount(theGraph);
        if (aAxiomCount == 0) {
            throw new CliException(get("explain.inference.error.axioms.none"));
        }
        if (aAxiomCount > 1) {
            throw new CliException(get("explain.inference.error.axioms.multiple"));
        }
    }

    // The count is axioms minus declarations. For example, "ex:JohnDoe a ont:Person" plus
    // "ont:Person a owl:Class" is 2 axioms; if the second converts to a Declaration, the count
    // is 1.
    private static int getAxiomCount(final Set<Statement> theGraph) {
        // The Axiom type is written out in full because the simple name Axiom already refers to
        // the imported stark type.
        Collection<com.clarkparsia.pellet.api.term.axiom.Axiom> aAxioms = ReasoningUtils.convertToAxioms(theGraph);

        // Declarations are not actual axioms. Subtract them from the axiom count.
        return aAxioms.size() - Iterators.size(Iterators.filter(aAxioms.iterator(), Declaration.class));
    }

}
