/*
 * Implements a command-line action that asks the reasoning connection for proofs of either one
 * inferred axiom or the database's inconsistency. It ranks repair plans that break those proofs
 * and prints each plan as a SPARQL update, optionally executing the first one. The positional
 * arguments are split by connectionString(), which caches the database name and sets mInput.
 * createExplainer therefore sees a null input unless connectionString() has already run; it then
 * reads the input graph and checks that it holds one axiom.
 */
package com.selrobex.drasator.repair;

import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.api.update.Updates;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.reasoning.ReasoningConnectionCommand;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The undo command that generates plans which undo some inference.
 *
 */
@Command(name = "undo",
         description = "*WARNING:* This command has been deprecated and will be removed in the next major release." +
                       "Generate an update plan that will undo an inference. There might be multiple different explanations for a statement " +
                       "to be inferred. We need to remove at least one statement from each explanation to remove an inference. " +
                       "This command can generate multiple different plans showing different possibilities but executing only one plan will undo the specified inference.\n\n" +
                       "The generated plans are output as SPARQL update sequences and can be executed with the query command that will apply the suggested changes." +
                       " You can also use the --execute option to this command to execute the update directly.\n\n" +

                       "This command can fix the inconsistency of a database as well.",
examples = {"* Generate a plan that will fix all the constraint violations in the db",
            "    $ drasator reasoning undo db"})
public final class UndoInference extends ReasoningConnectionCommand {

	// The first element is the database name or connection string, and an optional second element
	// is the input; connectionString() splits them.
	@Arguments(required = true, description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. The subsequent argument is the inference to undo. This can either be a file name or an RDF string. When Turtle string is given as an argument the prefixes stored in the database can be omitted.", title = {"database", "input"})
	public List<String> mArgs;

	@Option(name = { "-i", "--inconsistency" }, description = "Fix inconsistency of the database")
	public boolean mInconsistency = false;

	// When --execute is set, execute() overwrites this with 1.
	@Option(name = { "-l", "--limit" }, title = "limit", description = "Limits the number of update plans returned. The default limit is 1. Each plan may contain more than one update operation.")
	public int mLimit = 1;

	// While this is false, the instance-update preference metric is added ahead of the plan-length
	// metric.
	@Option(name = "--update-schema", description = "Includes schema axioms in the update plans")
	public boolean mUpdateSchema = false;

	@Option(name = "--execute", description = "Executes the first update plan generated")
	public boolean mExecute = false;

	@Option(name = { "-f", "--format" }, description = "Input data format: NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS, JSONLD", title = "format")
	public String mRdfFormat;

	/**
	 * The input string which can either be a file or the RDF input
	 */
	protected String mInput;
	// Cached by connectionString(); once set, it is returned unchanged and mArgs is not read
	// again.
	protected String mDbName;

	@Inject
	public UndoInference(final PasswordReader reader) {
		super(reader);
	}

		// Gets proofs from the explainer, builds a metric list, asks RepairPlanner for up to
		// mLimit plans, and prints each plan as SPARQL. Any failure is rethrown as a CliException.
		protected void execute(final ReasoningConnection conn) throws DrasatorException {
		try {
			final Namespaces namespaces = CliUtil.namespaces(conn);

			DrasatorExplainer explainer;
			// The explainer is configured through chained calls before proofs() is requested; its
			// count limit is fixed at 100 and does not depend on --limit.
			explainer = createExplainer(conn, namespaces)
			                           .computeNamedGraphs()
			                           .mergeExplanations()
			                           .countLimit(100);
			Iterable<Proof> proofs = explainer.proofs();

			// No proofs means there is nothing to undo: in inconsistency mode the database is
			// consistent, otherwise the given axiom is not inferred, so a message is printed and
			// no plan is built.
			if (Iterables.isEmpty(proofs)) {
				System.out.println(mInconsistency ?
					get("explain.undo.error.consistent") :
					get("explain.undo.error.inference.invalid"));

				return;
			}

			List<RepairPlanMetric> metrics = Lists.newArrayList();
			if (!mUpdateSchema) {
				metrics.add(RepairPlanMetrics.preferInstanceUpdates());
			}

			// The plan-length metric is derived from the same proofs the planner receives, so both
			// see the same explanations.
			metrics.add(RepairPlanMetrics.planLength(proofs));

			// Executing applies only one plan, so asking for more would be wasted work; this
			// changes the option field itself.
			if (mExecute) {
				mLimit = 1;
			}
			List<RepairPlan> plans = RepairPlanner
					.forProofs(proofs)
					.limit(mLimit)
					.metrics(metrics)
					.plans();

			// With no plans, only this message is printed, because the loop below runs zero times.
			if (plans.isEmpty()) {
				System.out.println(get("explain.undo.no.plan"));
			}

			// The counter is 1-based for the printed plan headers, so the list index is i - 1;
			// with three plans the headers read 1, 2 and 3.
			for (int i = 1; i <= plans.size(); i++) {
				RepairPlan plan = plans.get(i - 1);
				if (mExecute) {
					System.out.printf("# %s:%n", get("explain.undo.exec.plan"));
				} else {
					System.out.printf("#%n# %s %d%n#%n", get("explain.undo.plan"), i);
				}

				String update = Updates.toSPARQL(plan, namespaces);
				System.out.println(update);

				if (mExecute) {
					Updates.execute(plan, conn);
					System.out.printf("%n# %s%n", get("explain.undo.exec.success"));
					// Stops after the first executed plan, so at most one update is applied and
					// its success message is printed once.
					break;
				}
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from anywhere in the block is reported as an unsupported
			// input format, listing the accepted format names.
			throw new CliException(get("cmd.error.unsupported.format", e.getMessage(), "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS, JSONLD"));
		} catch (Exception e) {
			throw new CliException(e);
		}
	}

	// In inconsistency mode the input is ignored; otherwise the input must be present and must
	// parse to exactly one axiom.
	private DrasatorExplainer createExplainer(final ReasoningConnection conn, final Iterable<Namespace> namespaces) throws CliException, IOException {
		if (mInconsistency) {
			return conn.explainInconsistency();
		}

		if (mInput == null) {
			throw new CliException(get("explain.undo.error.nofile"));
		}

		// Reads the input as a file or an RDF string in the given format, with the database
		// namespaces available so stored prefixes can be omitted.
		Set<Statement> inputGraph = CliUtil.readGraph(mInput, mRdfFormat, namespaces);
		// Rejects the graph before it is converted, so Axioms.fromStatements only ever receives a
		// single-axiom graph.
		assertSingleAxiom(inputGraph);
		Axiom inputExpression = Axioms.fromStatements(inputGraph);
		return conn.explain(inputExpression);
	}

	// A count of 0 raises the "none" error and a count above 1 raises the "multiple" error; only a
	// count of exactly 1 passes.
	private void assertSingleAxiom(final Set<Statement> graph) throws CliException {
		int axiomCount = getAxiomCount(graph);
		if (axiomCount == 0) {
			throw new CliException(get("explain.undo.error.axioms.none"));
		}

		if (axiomCount > 1) {
			throw new CliException(get("explain.undo.error.axioms.multiple"));
		}
	}

	private static int getAxiomCount(final Set<Statement> graph) {
		Collection<com.clarkparsia.pellet.api.term.axiom.Axiom> axioms = ReasoningUtils.convertToAxioms(graph);
		// Counts the converted axioms, so declarations are subtracted from the axiom count. For
		// example, 3 converted axioms of which 1 is a Declaration count as 2 axioms, which is
		// rejected as multiple.
		return axioms.size() - Iterators.size(Iterators.filter(axioms.iterator(), Declaration.class));
	}

	// Parses mArgs only while mDbName is null, so mInput is assigned at most once. It returns null
	// when no arguments were given.
	@Override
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
}
