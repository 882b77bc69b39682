/*
 * Explains either why an inference holds or why the database is inconsistent. The positional
 * arguments hold the database and, for inferences, the input. connectionString splits them and
 * must run before execute for the input to be known. For an inference, the input is read as an RDF
 * graph using the database's namespaces, checked to hold exactly one non-declaration axiom, and
 * turned into an expression. The explainer obtained from the connection is then set up for named
 * graphs, merging and a limit before its proofs are fetched and written in the chosen format.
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

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.UnsupportedRDFormatException;

/**
 * <p>
 * Explain inference or inconsistency.
 * </p>
 *
 */
@Command(name = "explain",
         description = "Provide the explanation for an inference or inconsistency.",
         discussion = "Returns an explanation for the inference in the given file or for the inconsistency of the database." +
                      " If provided, the input file should contain a single axiom." +
                      " The explanation output is the minimal set of asserted statements in the database that are needed for the inference to hold." +
                      " The statements in the explanation can be rendered in any RDF format but by default they will be rendered in a concise," +
                      " human-readable, text format." +
                      " There is also a proof tree format where the statements are rendered in hierarchical structure." +
                      " Nodes in the proof tree are grouped under inferred statements that make it easier to understand the explanation." +
                      "",
         examples = {"* Basic inference explanation with SL reasoning level:",
                     "    $ drasator reasoning explain -r SL myDb \"ex:JohnDoe a ont:Person\"",
                     "",
                     "* Get up to 10 explanations along with named graph info and merge common explanations:",
                     "    $ drasator reasoning explain -r SL -l 10 --merge --named-graphs myDb \":Employee rdfs:subClassOf :Person\"",
                     "",
                     "* Read axiom to explain from a file and output the explanation in Turtle format:",
                     "    $ drasator reasoning explain -r SL -o turtle myDb axiomToExplain.ttl"
                    })
final class ExplainInference extends ReasoningConnectionCommand {

	// The first element is the database or connection string, and the optional second one is the
	// inference as a file name or RDF text; any further elements are never read.
	@Arguments(title= { "database", "input" },
	           description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=QL' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
	                        " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https. " +
	                        "The subsequent argument is the inference to explain. This can either be a file name or an RDF string. When Turtle " +
	                        "string is given as an argument the prefixes stored in the database can be omitted."
					,required = true)
	public List<String> mArgs;

	@Option(name = { "-i", "--inconsistency" },
	        description = "Explain inconsistency of the database")
	public boolean mInconsistency = false;

	@Option(name = "--named-graphs",
	        description = "Retrieves and prints the source named graphs for triples in the explanation." +
	                      " If this option is enabled, the output format should support named graphs too.")
	public boolean mNamedGraphs = false;

	// Passed unchanged to the explainer's countLimit.
	@Option(name = { "-l", "--limit" },
	        title = "limit",
			description = "Limits the number of explanation returned. The default limit is 1." +
			              " Note that, when a RDF output format is selected and the limit is set to higher than 1, there is no way to distinguish" +
			              " which triple in the output belongs to which explanation. In TEXT and TREE outputs there will be an empty line" +
			              " separating different explanations.")
	public int mLimit = 1;

	@Option(name = { "-m", "--merge" },
	        description = "Merge proof trees with common nodes. This works only with TREE format and when the limit is is set higher than 1.")
	public boolean mMerge = false;

	// Used only when reading the input; the output format comes from outputRdfFormat instead.
	@Option(name = { "-f", "--format" },
	        description = "Input data format: NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS",
	        title = "format")
	public String mRdfFormat;

	@Option(name = { "-o", "--output-format" },
	        description = "Output format for the explanation: [TEXT, TREE, NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS]." +
	                      " The default format is 'TEXT' where the explanation is rendered in a concise, human-readable format.",
	        title = "format")
	public String outputRdfFormat;

	// Filled from mArgs by connectionString(); it stays null until that method runs, or when only
	// the database is given.
	protected String mInput;

	// Cached connection string; once it is set, connectionString() returns it without reading
	// mArgs again.
	protected String mDbName;

	@Inject
	public ExplainInference(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected final String connectionString() {
		// Repeated calls return the cached value, so mArgs is split only once.
		if (mDbName != null) {
			return mDbName;
		}
		// With no arguments both fields stay null and null is returned.
		if (mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);
			// For ["myDb", "ex:JohnDoe a ont:Person"], mDbName becomes "myDb" and mInput becomes
			// the Turtle text.
			if (mArgs.size() > 1) {
				mInput = mArgs.get(1);
			}
		}
		return mDbName;
	}

	@Override
	protected void execute(final ReasoningConnection theConn) throws DrasatorException {
		try {
			// Namespaces are fetched once and used twice: when reading the input, so stored
			// prefixes can be left out there, and when writing the proofs.
			Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);

			final DrasatorExplainer aExplainer;

			// With --inconsistency, any input argument is ignored.
			if (mInconsistency) {
				// explanation of inconsistency
				aExplainer = theConn.explainInconsistency();
			}
			else {
				// explanation of inference
				if (mInput == null) {
					// Inference mode needs the second positional argument.
					throw new CliException(get("explain.inference.error.nofile"));
				}

				Graph aInputGraph = CliUtil.readGraph(mInput, mRdfFormat, aNamespaces);

				// Checked before the expression is built, so input with zero or several axioms
				// fails with its own message.
				assertSingleAxiom(aInputGraph);

				Expression aInputExpression = ExpressionFactory.fromGraph(aInputGraph);

				aExplainer = theConn.explain(aInputExpression);
			}

			// The result can be null, as the check below allows; it is passed to writeProofs
			// either way.
			RDFFormat aOutputFormat = ExplanationCliUtil.getExplanationFormat(outputRdfFormat);

			// Named graphs are computed when asked for or when the output format can carry
			// contexts, such as TRIG or NQUADS, so that quad output has graphs to show.
			if (mNamedGraphs || (aOutputFormat != null && aOutputFormat.supportsContexts())) {
				aExplainer.computeNamedGraphs();
			}
			if (mMerge) {
				aExplainer.mergeExplanations();
			}

			// Merging and the limit are both set on the explainer before proofs() is called.
			aExplainer.countLimit(mLimit);

			final Iterable<Proof> aExplanations = aExplainer.proofs();

			// Finding no proofs is not an error. The command prints the message keyed
			// explain.inference.error.consistent or explain.inference.error.inference.invalid,
			// depending on the mode, and returns normally.
			if (Iterables.isEmpty(aExplanations)) {
				System.out.println(mInconsistency ?
				                   get("explain.inference.error.consistent") :
				                   get("explain.inference.error.inference.invalid"));
			}
			else {
				ExplanationCliUtil.writeProofs(aExplanations, aOutputFormat, aNamespaces);
			}
		}
		catch (UnsupportedRDFormatException e) {
			// Format errors list the accepted input formats in the message.
			throw new CliException(get("cmd.error.unsupported.format",
			                           e.getMessage(),
			                           "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
		}
		catch (Exception e) {
			// Every other exception is wrapped in a CliException.
			throw new CliException(e);
		}
	}

	// Accepts only a graph with exactly one non-declaration axiom, such as a single "ex:JohnDoe a
	// ont:Person". A graph with none or with more raises a CliException, with a distinct message
	// for each case.
	private void assertSingleAxiom(final Graph aGraph) throws CliException {
		int aAxiomCount = getAxiomCount(aGraph);

		if (aAxiomCount == 0) {
			throw new CliException(get("explain.inference.error.axioms.none"));
		}

		if (aAxiomCount > 1) {
			throw new CliException(get("explain.inference.error.axioms.multiple"));
		}
	}

	// Counts the axioms converted from the graph minus the Declaration axioms among them. For
	// example, 2 declarations and 1 subclass axiom give 3 - 2 = 1.
	private static int getAxiomCount(final Graph aGraph) {

		Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(aGraph);

		return aAxioms.size() - Iterators.size(Iterators.filter(aAxioms.iterator(), Declaration.class));
	}
}
