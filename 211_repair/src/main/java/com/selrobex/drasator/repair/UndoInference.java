/*
 * Builds and prints update plans that remove a given inference, or with --inconsistency the
 * database's inconsistency, and can execute the first plan. The execute method gets proofs from an
 * explainer that createExplainer builds, scores candidate plans with repair metrics, and prints
 * each plan as SPARQL before optionally applying it. The input is available only after
 * connectionString() has run, because that call copies the positional arguments into mDbName and
 * mInput; createExplainer sees a null input otherwise.
 */
package com.selrobex.drasator.repair;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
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

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.UnsupportedRDFormatException;

/**
 * <p>Command for generating n update plans that will remove a
 * specified statement from the database or to repair a db (--inconsistency).</p>
 */
@Command(name = "undo", description = "Generate an update plan that will undo an inference. There might be multiple different explanations"
        + " for a statement to be inferred. We need to remove at least one statement from each explanation to"
        + "remove an inference. This command can generate multiple different plans showing"
        + " different possibilities but executing only one plan will undo the specified inference."
        + "The generated plans are output as SPARQL update sequences and can be executed with the query command "
        + "that will apply the suggested changes. You can also use the --execute option to"
        + "this command to execute the update directly."
        + "This command can fix the inconsistency of a database as well. ",
         examples = {"* Generate a plan that will fix all the constraint violations in the db",
                     "    $ drasator reasoning undo db"
         })
public final class UndoInference extends ReasoningConnectionCommand {

    // The first element is the database and the optional second is the inference input;
    // connectionString() ignores any further elements.
    @Arguments(required = true, description =
                               "The name of the database or the full connection string of the database to connect to. " +
                               "If only the name is provided, the default server URL will be pre-pended to the " +
                               "name of the database in order to construct the connection string. Connection " +
                               "parameters such as ';reasoning=true' can be included in the provided database name. " +
                               "Connection parameters specified like this can be overridden by specific options " +
                               "on the command. The default server URL will be read from the JVM argument " +
                               "'drasator.default.cli.server'. If the JVM argument is not set, the default " +
                               "value 'snarl://localhost:5820' is used. If the server URL has no explicit port " +
                               "value, the default port value '5820' is used.  To use a secure connection, " +
                               "you should specify the full connection string and postfix 's' to the protocol, " +
                               "e.g. snarls or https. The subsequent argument is the inference to undo. This " +
                               "can either be a file name or an RDF string. When Turtle string is given as an " +
                               "argument the prefixes stored in the database can be omitted.",
               title = {"database", "input"})
    public List<String> mArgs;

    // When set, createExplainer returns before checking for an input, so only the database
    // argument is needed.
    @Option(name = {"-i", "--inconsistency"}, description = "Fix inconsistency of the database")
    public boolean mInconsistency = false;

    // Overwritten with 1 inside execute when --execute is given.
    @Option(name = {"-l", "--limit"}, title = "limit", description = "Limits the number of update plans returned. " +
                                                                     "The default limit is 1. Each plan may contain more than one update operation.")
    public int mLimit = 1;

    // When false, the instance-update preference metric is added ahead of the plan-length metric.
    @Option(name = "--update-schema", description = "Includes schema axioms in the update plans")
    public boolean mUpdateSchema = false;

    @Option(name = "--execute", description = "Executes the first update plan generated")
    public boolean mExecute = false;

    // Passed unchanged to CliUtil.readGraph and may be null when the option is absent.
    @Option(name = {"-f", "--format"}, description = "Input data format: NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS", title = "format")
    public String mRdfFormat;

    // Set only by connectionString(), and only when at least two positional arguments are present.
    protected String mInput;

    // Caches the connection string so that later connectionString() calls return it without
    // re-reading mArgs.
    protected String mDbName;

    @Inject
    public UndoInference(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected void execute(final ReasoningConnection theConn) throws DrasatorException {

        try {
            // Fetched once and used twice: when parsing the input, so stored prefixes may be
            // omitted, and when rendering plans as SPARQL.
            Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);

            // The fixed count limit of 100 is set on the explainer and is independent of --limit,
            // which bounds only the number of plans.
            final DrasatorExplainer aExplainer = createExplainer(theConn, aNamespaces)
                    .computeNamedGraphs()
                    .mergeExplanations()
                    .countLimit(100);

            Iterable<Proof> aProofs = aExplainer.proofs();

            // An empty proof set means the database is consistent in inconsistency mode, or
            // otherwise that the given statement is not inferred, so there is nothing to repair.
            if (Iterables.isEmpty(aProofs)) {
                System.out.println(mInconsistency ? get("explain.undo.error.consistent")
                                                  : get("explain.undo.error.inference.invalid"));
                return;
            }

            // compute repair plan metrics
            List<RepairPlanMetric> aMetrics = Lists.newArrayList();
            // The metrics list order is the order passed to the planner; with --update-schema only
            // planLength is used.
            if (!mUpdateSchema) {
                aMetrics.add(RepairPlanMetrics.preferInstanceUpdates());
            }

            aMetrics.add(RepairPlanMetrics.planLength(aProofs));

            // if the update is actually meant to be executed, then there is no point to provide many options
            if (mExecute) {
                // Executing applies only the first plan, so producing more would only print plans
                // that are never used.
                mLimit = 1;
            }

            List<RepairPlan> aPlans = RepairPlanner.forProofs(aProofs)
                                                   .limit(mLimit)
                                                   .metrics(aMetrics)
                                                   .plans();

            // No exception here: the loop below runs zero times and the method returns normally
            // after the message.
            if (aPlans.isEmpty()) {
                System.out.println(get("explain.undo.no.plan"));
            }

            // Counts from 1 so the printed plan numbers start at 1, reading the list at i - 1.
            for (int i = 1; i <= aPlans.size(); i++) {
                RepairPlan aPlan = aPlans.get(i - 1);

                // No number is printed in execute mode because only one plan is shown.
                if (mExecute) {
                    System.out.printf("# %s:%n", get("icv.fix.exec.plan"));
                }
                else {
                    System.out.printf("#%n# %s %d%n#%n", get("icv.fix.exec.plan"), i);
                }

                // this is a list of pairs of (ADD/REMOVE, Expression)
                String aUpdate = Updates.toSPARQL(aPlan, aNamespaces);
                System.out.println(aUpdate);

                if (mExecute) {
                    // Applies the plan that was just printed and returns, so at most one plan is
                    // ever executed.
                    Updates.execute(aPlan, theConn);
                    System.out.printf("%n# %s%n", get("explain.undo.exec.success"));
                    return;
                }
            }
        }
        catch (UnsupportedRDFormatException e) {
            // The message repeats the supported format list from the --format option.
            throw new CliException(get("cmd.error.unsupported.format", e.getMessage(), "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
        }
        catch (Exception e) {
            // Every other failure is wrapped, including a CliException thrown by createExplainer,
            // such as the missing-input or axiom-count errors.
            throw new CliException(e);
        }
    }

    // In inconsistency mode the input is never read; otherwise the input is parsed with the
    // database namespaces, checked to hold exactly one axiom and turned into an expression to
    // explain.
    private DrasatorExplainer createExplainer(final ReasoningConnection theConn,
                                             final Iterable<Namespace> aNamespaces) throws CliException, RDFParseException, IOException {
        if (mInconsistency) {
            return theConn.explainInconsistency();
        }

        // Null when only the database argument was given, or when connectionString() has not run
        // yet.
        if (mInput == null) {
            throw new CliException(get("explain.undo.error.nofile"));
        }

        Graph aInputGraph = CliUtil.readGraph(mInput, mRdfFormat, aNamespaces);

        // Checked before conversion so that an input naming nothing or several statements fails
        // with a specific message rather than a vague explanation.
        assertSingleAxiom(aInputGraph);

        Expression aInputExpression = ExpressionFactory.fromGraph(aInputGraph);

        return theConn.explain(aInputExpression);
    }

    private void assertSingleAxiom(final Graph theGraph) throws CliException {

        // Declarations are excluded, so a Turtle input that also declares its terms still counts
        // as one axiom.
        int aAxiomCount = getAxiomCount(theGraph);

        if (aAxiomCount == 0) {
            throw new CliException(get("explain.undo.error.axioms.none"));
        }
        else if (aAxiomCount > 1) {
            throw new CliException(get("explain.undo.error.axioms.multiple"));
        }
    }

    /**
     * Computes the number of axioms in the given graph. Declarations are not counted.
     *
     * @param theGraph a graph
     * @return the number of axioms
     */
    private static int getAxiomCount(final Graph theGraph) {
        // The whole graph is converted, and declarations are then subtracted from the converted
        // total.
        Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theGraph);
        // The count is the number of converted axioms minus the number of declaration axioms. For
        // example, 3 axioms where 1 is a Declaration count as 2 and are rejected as
        // multiple.
        return aAxioms.size() - Iterators.size(Iterators.filter(aAxioms.iterator(), Declaration.class));
    }

    /** {@inheritDoc} */
    @Override
    protected final String connectionString() {
        // Returning the cached value keeps repeated calls from re-reading mArgs.
        if (mDbName != null) {
            return mDbName;
        }

        // With null or empty mArgs, mDbName stays null and null is returned.
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            // For example, the args "db" and "data.ttl" give mDbName "db" and mInput "data.ttl",
            // while "db" alone leaves mInput null.
            if (mArgs.size() > 1) {
                mInput = mArgs.get(1);
            }
        }

        return mDbName;
    }
}
