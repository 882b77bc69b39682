/*
 * Explains either a single inference or the database's inconsistency from the command line and
 * prints the resulting proofs. connectionString splits the positional arguments into the database
 * name and the input. execute then either asks the connection for an inconsistency explainer, or
 * reads the input into a graph, checks that it holds exactly one non-declaration axiom, turns it
 * into an expression and asks the connection to explain it. The explainer is given its
 * named-graph, merge and limit settings before its proofs are fetched and written in the chosen
 * output format, and exceptions inside execute are rethrown as CliException.
 */
package com.selrobex.drasator.cli.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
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

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;

import org.openrdf.model.Model;
import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.UnsupportedRDFormatException;

/**
 * Provides a proof of the inference passed to the command line or the proof of inconsistency as
 * a graph in a supported RDF format either using TEXT or TREE format used in the client
 * interface.
 */
@Command (name = "explain",
description = "Provide the explanation for an inference or inconsistency.",
discussion= "Returns an explanation for the inference in the given file or " +
         "for the inconsistency of the database. If provided, the input file should " +
         "contain a single axiom. " +
         "The explanation output is the minimal set of asserted statements in the database that are needed for the inference to hold. "+
         "The statements in the explanation can be rendered in any RDF format but by default " +
         "they will be rendered in a concise, human-readable, text format. There is also a " +
         "proof tree format where the statements are rendered in hierarchical structure. " +
         "Nodes in the proof tree are grouped under inferred statements that make it easier " +
         "to understand the explanation.",
examples = { "* Show a single explanation of an inferred statement:",
             "    $ drasator reasoning explain myDb \"ex:JohnDoe a ont:Person\"",
             "",
             "* Show up to 10 explanations along with named graph info and merge common explanations:",
             "    $ drasator reasoning explain -l 10 --merge --print-named-graphs myDb \":Employee rdfs:subClassOf :Person\"",
             "",
             "* Read axiom to explain from a file and output the explanation in Turtle format:",
             "    $ drasator reasoning explain -o turtle myDb axiomToExplain.ttl"} )
final class ExplainInference extends ReasoningConnectionCommand {

    // Position 0 is the database name and position 1 the inference input; both are read lazily by
    // connectionString, and any further entries are ignored.
    @Arguments (
               required = true,
               description = "The name of the database or the full connection string of the database to connect to. "
                           + "If only the name is provided, the default server URL will be pre-pended to the name "
                           + "of the database in order to construct the connection string. Connection parameters such "
                           + "as ';reasoning=true' can be included in the provided database name. Connection parameters "
                           + "specified like this can be overridden by specific options on the command. The default server URL "
                           + "will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the "
                           + "default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the "
                           + "default port value '5820' is used.  To use a secure connection, you should specify the full "
                           + "connection string and postfix 's' to the protocol, e.g. snarls or https. "
                           + "The subsequent argument is the inference to explain. This can either be a file name or an "
                           + "RDF string. When Turtle string is given as an argument the prefixes stored in the database can be omitted.",
               title = {"database", "input"} )
    public List<String> mArgs;

    // When set, execute calls explainInconsistency and needs no input; it also picks which message
    // is printed when no proof is found.
    @Option (
            name = { "-i", "--inconsistency" },
            description = "Explain inconsistency of the database"
    )
    public boolean mInconsistency = false;

    // Forces computeNamedGraphs even when the output format does not support contexts.
    @Option(name = "--print-named-graphs", description = "Retrieves and prints the source named graphs for triples in the explanation. If this option is enabled, the output format should support named graphs too.")
    public boolean mNamedGraphs = false;

    // Passed as given to countLimit before the proofs are fetched.
    @Option(name = {"-l", "--limit"}, title = "limit", description = "Limits the number of explanation returned. The default limit is 1. Note that, when a RDF output format is selected and the limit is set to higher than 1, there is no way to distinguish which triple in the output belongs to which explanation. In TEXT and TREE outputs there will be an empty line separating different explanations.")
    public int mLimit = 1;

    // When set, mergeExplanations is called before the limit is applied.
    @Option(name = {"-m", "--merge"}, description = "Merge proof trees with common nodes. This works only with TREE format and when the limit is is set higher than 1.")
    public boolean mMerge = false;

    // Used only in inference mode, where it is passed to readGraph together with the input and the
    // database namespaces; it is null when the option is absent.
    @Option(
           name = { "-f", "--format" },
           description = "Input data format: NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS",
           title = "format"
    )
    public String mRdfFormat;

    // Resolved through getExplanationFormat; a null result is tolerated by the named-graph test in
    // execute.
    @Option (
            name = { "-o", "--output-format" },
            description = "Output format for the explanation: [TEXT, TREE, NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS]. The default format is 'TEXT' where the explanation is rendered in a concise, human-readable format.",
            title = "format"
    )
    public String outputRdfFormat;

    // Assigned only in connectionString, so it stays null when just one argument was given, which
    // execute rejects unless the inconsistency flag is set.
    protected String mInput;
    protected String mDbName;

    @Inject
    public ExplainInference(PasswordReader theReader) {
        super(theReader);
    }

    // On the first call it caches mArgs.get(0) in mDbName and takes mArgs.get(1) as the input if
    // present; later calls return the cached name without touching mArgs. For example, ["myDb",
    // "axiom.ttl"] gives "myDb" and sets mInput to "axiom.ttl", while ["myDb"] leaves mInput null.
    // A null or empty mArgs yields null.
    protected final String connectionString() {
        if (null != mDbName) {
            return mDbName;
        }
        else if (null != mArgs && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                mInput = mArgs.get(1);
            }
        }

        return mDbName;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cli.reasoning.ReasoningConnectionCommand#execute(com.selrobex.drasator.api.reasoning.ReasoningConnection)
     */
    @Override
    protected void execute(final ReasoningConnection theConn) throws DrasatorException {
        Expression aInputExpression;
        try {
            // Namespaces are fetched once and shared by input parsing and proof writing, which
            // lets prefixes stored in the database be omitted from the input.
            Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);

            final DrasatorExplainer aExplainer;
            if (mInconsistency) {
                aExplainer = theConn.explainInconsistency();
            }
            else {
                // mInput comes from connectionString, so that method must have run before this
                // point for a supplied input to be seen.
                if (mInput == null) {
                    throw new CliException(get("explain.inference.error.nofile"));
                }

                Model aInputGraph = CliUtil.readGraph(mInput, mRdfFormat, aNamespaces);

                // The axiom count is checked before conversion, so an input with zero axioms or
                // several axioms never reaches theConn.explain.
                assertSingleAxiom(aInputGraph);
                aInputExpression = ExpressionFactory.fromStatements(aInputGraph);

                aExplainer = theConn.explain(aInputExpression);
            }

            final RDFFormat aOutputFormat = ExplanationCliUtil.getExplanationFormat(outputRdfFormat);

            // && binds tighter than ||, so named graphs are computed when the flag is set, or when
            // a non-null format supports contexts; a null format skips supportsContexts.
            if (mNamedGraphs || aOutputFormat != null && aOutputFormat.supportsContexts()) {
                aExplainer.computeNamedGraphs();
            }

            // The merge and limit settings are applied to the explainer before proofs() is called,
            // so the proofs are produced with them.
            if (mMerge) {
                aExplainer.mergeExplanations();
            }

            aExplainer.countLimit(mLimit);

            final Iterable<Proof> aExplanations = aExplainer.proofs();

            // No proof means the database is consistent in inconsistency mode, or the given
            // inference does not hold; a message is printed and nothing is written.
            if (Iterables.isEmpty(aExplanations)) {
                System.out.println( mInconsistency? get("explain.inference.error.consistent") : get("explain.inference.error.inference.invalid"));
                return;
            }

            ExplanationCliUtil.writeProofs(aExplanations, aOutputFormat, aNamespaces);
        }
        catch (UnsupportedRDFormatException e) {
            // This more specific catch comes first so that an unknown format gets a message
            // listing the supported formats instead of a generic wrap.
            throw new CliException(get("cmd.error.unsupported.format", e.getMessage(), "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
        }
        catch (Exception e) {
            // Any other exception, including the CliExceptions thrown above for a missing input or
            // a wrong axiom count, is wrapped in a new CliException.
            throw new CliException(e);
        }
    }

    // Requires exactly one non-declaration axiom; a graph containing only declarations counts as 0
    // and is rejected as having none.
    private void assertSingleAxiom(Model aGraph) throws CliException {
        final int aAxiomCount = getAxiomCount(aGraph);

        if (aAxiomCount == 0) {
            throw new CliException(get("explain.inference.error.axioms.none"));
        }

        if (aAxiomCount > 1) {
            throw new CliException(get("explain.inference.error.axioms.multiple"));
        }
    }

    // The count is the number of converted axioms minus the converted axioms that are
    // Declarations. For example, 3 axioms with 1 declaration give 2, which is rejected as
    // multiple.
    private static int getAxiomCount(final Model aGraph) {
        final Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(aGraph);
        return aAxioms.size() - Iterators.size(Iterators.filter(aAxioms.iterator(), Declaration.class));
    }
}
