/*
 * Implements the reasoning explain command, which prints explanations either for one inference or
 * for the inconsistency of the database. The inference comes as a file name or an RDF string.
 * connectionString splits the positional arguments and stores the database name and the input for
 * later use by execute. execute builds a DrasatorExplainer from the connection and sets up
 * named-graph retrieval, merging and the result limit, then prints the proofs through
 * ExplanationCliUtil. For an inference, the input graph must convert to exactly one
 * non-declaration axiom, which assertSingleAxiom checks by way of getAxiomCount.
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
 * <p>Command for explaining inferences and inconsistencies</p>
 * 
 */
@Command (
	name="explain", 
	description = "Provide the explanation for an inference or inconsistency.",
	discussion = "Returns an explanation for the inference in the given file or for the inconsistency of the database. " +
			"If provided, the input file should contain a single axiom. " +
			"The explanation output is the minimal set of asserted statements in the database that are needed for " +
			"the inference to hold. " +
			"The statements in the explanation can be rendered in any RDF format but by default they " +
			"will be rendered in a concise, human-readable, text format. " +
			"There is also a proof tree format where the statements are rendered in hierarchical structure. " +
			"Nodes in the proof tree are grouped under inferred statements that make it easier to " +
			"understand the explanation.",
	examples={
		"* Show a single explanation of an inferred statement:",
		"    $ drasator reasoning explain myDb \"ex:JohnDoe a ont:Person\"",
		"",
		"* Show up to 10 explanations along with named graph info and merge common explanations:",
		"    $ drasator reasoning explain -l 10 --merge --print-named-graphs myDb \":Employee rdfs:subClassOf :Person\"",
		"",
		"* Read axiom to explain from a file and output the explanation in Turtle format:",
		"    $ drasator reasoning explain -o turtle myDb axiomToExplain.ttl"
	})
final class ExplainInference extends ReasoningConnectionCommand {
	// Positional arguments: index 0 is the database name or connection string and index 1 is the
	// input to explain. connectionString ignores any further entries.
	@Arguments(
		 title={"database", "input"},
		 description = "The name of the database or the full connection string of the database to connect to. If only the name is " +
                 "provided, the default server URL will be prepended to the name of the database in order to construct the connection string. " +
                 "Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters " +
                 "specified like this can be overridden by specific options on the command. The default server URL will be read from the " +
                 "JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' " +
                 "is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, " +
                 "you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
                 "The subsequent argument is the inference to explain. This can either be a file name or an RDF string. " +
                 "When Turtle string is given as an argument the prefixes stored in the database can be omitted.",
		 required = true)
	 public List<String> mArgs;

	@Option (
			name = { "-i", "--inconsistency" },
			description = "Explain inconsistency of the database"
	)
	public boolean mInconsistency = false;

	@Option (
			name = "--print-named-graphs",
			description = "Retrieves and prints the source named graphs for triples in the explanation. If this option " +
			              "is enabled, the output format should support named graphs too."
	)
	public boolean mNamedGraphs = false;

	// Passed unchanged to the explainer's countLimit before the proofs are requested.
	@Option (
			name = { "-l", "--limit"},
			title = "limit",
			description = "Limits the number of explanation returned. The default limit is 1. " +
			              "Note that, when a RDF output format is selected and the limit is set to higher than 1, " +
			              "there is no way to distinguish which triple in the output belongs to which explanation. " +
			              "In TEXT and TREE outputs there will be an empty line separating different explanations."
	)
	public int mLimit = 1;

	@Option (
			name = { "-m", "--merge" },
			description = "Merge proof trees with common nodes. This works only with TREE format and when" +
			              " the limit is is set higher than 1."
	)
	public boolean mMerge = false;

	// Used only when the inference input is parsed through CliUtil.readGraph; it has no effect on
	// the output.
	@Option (
			 name = {"-f", "--format"},
			 title = "format",
			 description = "Input data format: NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD"
	 )
	 public String mRdfFormat;

	// Resolved by ExplanationCliUtil.getExplanationFormat. When that gives a non-null format that
	// supports contexts, named graphs are computed even without --print-named-graphs.
	@Option (
			name = {"-o", "--output-format"},
			title = "format",
			description = "Output format for the explanation: [TEXT, TREE, NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD]. " +
			              "The default format is 'TEXT' where the explanation is rendered in a concise, human-readable format."
	)
	public String outputRdfFormat;

	 // Assigned only as a side effect of connectionString, so execute sees the input only after
	 // that method has run. It stays null when just one argument is given.
	 protected String mInput;
	// Cache for connectionString; once it is non-null, mArgs is not read again.
	protected String mDbName;

	@Inject
	public ExplainInference(final PasswordReader theReader) {
		super(theReader);
	}

	 // Resolves the positional arguments once. The first call copies the database name and the
	 // optional input from mArgs, and later calls return the cached name. With mArgs null or
	 // empty, both fields stay null and null is returned.
	 protected final String connectionString() {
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


	 @Override
	 protected void execute(final ReasoningConnection theConn) throws DrasatorException {		 		 		 
		 try {
			 final Namespaces namespaces = CliUtil.namespaces(theConn);
			 		 		 		
			 final DrasatorExplainer aExplainer;
			 // In inconsistency mode the input argument is never read.
			 if (mInconsistency) {
				 aExplainer = theConn.explainInconsistency();
			 }
			 else {
              	// A missing input fails here with a CliException, which the generic catch below
              	// then wraps in another CliException.
              	if (mInput == null) {
			         throw new CliException(get("explain.inference.error.nofile"));
		          }
		          // The input is parsed with the database namespaces, so a Turtle string can use
		          // the stored prefixes without declaring them.
		          final Set<Statement> aInputGraph = CliUtil.readGraph(mInput, mRdfFormat, namespaces);
		          assertSingleAxiom(aInputGraph);

		          // Conversion runs only after assertSingleAxiom has accepted the graph, so the
		          // statements hold one non-declaration axiom.
		          final Axiom aInputExpression = Axioms.fromStatements(aInputGraph);
		          aExplainer = theConn.explain(aInputExpression);
		       }

			 RDFFormat aOutputFormat = ExplanationCliUtil.getExplanationFormat(outputRdfFormat);
			 // && binds tighter than ||, so the test means: --print-named-graphs, or a non-null
			 // output format that supports contexts. A null format from getExplanationFormat never
			 // triggers it on its own.
			 if (mNamedGraphs || aOutputFormat != null && RDFFormats.supportsContexts(aOutputFormat)) {
				 aExplainer.computeNamedGraphs();
			 }

			 if (mMerge) {
                 aExplainer.mergeExplanations();
             }

             // Merging and the limit are both set on the explainer before proofs() is called.
             aExplainer.countLimit(mLimit);

			 final Iterable<Proof> aExplanations = aExplainer.proofs();

			 // An empty result is not an error. The command prints that the database is
			 // consistent, or that the inference does not hold, and returns normally.
			 if (Iterables.isEmpty(aExplanations)) {
				 System.out.println(mInconsistency ? get("explain.inference.error.consistent") : get("explain.inference.error.inference.invalid"));
				 return;
			 }

			 ExplanationCliUtil.writeProofs(aExplanations, aOutputFormat, namespaces);
		 } catch (IllegalArgumentException e) {
			 throw new CliException(get("cmd.error.unsupported.format", e.getMessage(), "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD"));
		 } catch (Exception e) {
			 throw new CliException(e);
		 }
	 }
    
   /**
    * Asserts that only a single logical axiom is input as an inference to be explained.
    *
    * @param theGraph the input graph
    */
   private void assertSingleAxiom(final Set<Statement> theGraph) throws CliException {
	   // A count of zero means the input converted to nothing or only to declarations, and more
	   // than one means it held several axioms. Both cases are rejected, each with its own
	   // message.
	   int aAxiomCount = getAxiomCount(theGraph);
       if (aAxiomCount == 0) {
           throw new CliException(get("explain.inference.error.axioms.none"));
       } else if (aAxiomCount > 1) {
           throw new CliException(get("explain.inference.error.axioms.multiple"));
       }
   }
   
   // Counts the axioms produced by conversion minus the Declaration axioms among them. For example,
   // a conversion that yields two declarations and one other axiom counts as 1 axiom.
   private static int getAxiomCount(final Set<Statement> theGraph)
   {
	   		final Collection<com.clarkparsia.pellet.api.term.axiom.Axiom> aAxioms = ReasoningUtils.convertToAxioms(theGraph);
           // remove all the declarations, to get the real axiom count
           return aAxioms.size() - Iterators.size(Iterators.filter(aAxioms.iterator(), Declaration.class));
   }
}
