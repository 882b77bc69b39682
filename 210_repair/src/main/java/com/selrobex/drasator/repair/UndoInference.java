/*
 * Command-line command that asks the reasoner to explain either one inferred axiom or the
 * database's inconsistency, and turns the proofs into repair plans. The plans are printed as
 * SPARQL updates and, with --execute, the first one is applied. connectionString splits the
 * positional arguments into the database name and the input and caches them in fields. mInput is
 * set only there, so createExplainer finds no input unless connectionString has run first. The
 * proofs go to RepairPlanner together with a list of metrics built from the options, and the
 * resulting plans come back for printing.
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

import org.openrdf.model.Model;
import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.UnsupportedRDFormatException;

/**
 * 取消推断。
 * <p/>
 * <p>可选的多种方式对模型进行修复</p>
 *
 */
@Command(name = "undo",
        description = "Generate an update plan that will undo an inference. " +
                "There might be multiple different explanations for a statement to be inferred. " +
                "We need to remove at least one statement from each explanation to" +
                "remove an inference. This command can generate multiple different plans showing " +
                "different possibilities but executing only one plan will undo the " +
                "specified inference." +
                "The generated plans are output as SPARQL update sequences and can be executed " +
                "with the query command that will apply the suggested changes. " +
                "You can also use the --execute option to" +
                "this command to execute the update directly." +
                "This command can fix the inconsistency of a database as well. ",
        examples = {"* Generate a plan that will fix all the constraint violations in the db",
                "    $ drasator reasoning undo db",})
public final class UndoInference extends ReasoningConnectionCommand {

    /**
     * 命令参数
     */
    @Arguments(description = "The name of the database or the full connection string of the database to connect to. " +
            "If only the name is provided, the default server URL will be pre-pended to the " +
            "name of the database in order to construct the connection string. " +
            "Connection parameters such as ';reasoning=true' can be included in the provided " +
            "database name. Connection parameters specified like this can be overridden " +
            "by specific options on the command. " +
            "The default server URL " +
            "will be read from the JVM argument 'drasator.default.cli.server'. " +
            "If the JVM argument is not set, the default value 'http://localhost:5820' is used. " +
            "If the server URL has no explicit port value, the default port value '5820' is " +
            "used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, " +
            "e.g. https. " +
            "The subsequent argument is the inference to undo. This can either be a file name " +
            "or an RDF string. When Turtle string is given as an argument the prefixes stored " +
            "in the database can be omitted.", title = {"database", "input"}, required = true)
    public List<String> mArgs;

    /**
     * 命令参数
     */
    @Option(name = {"-i", "--inconsistency"},
            description = "Fix inconsistency of the database")
    public boolean mInconsistency = false;

    /**
     * 命令参数
     */
    @Option(name = {"-l", "--limit"},
            description = "Limits the number of update plans returned. " +
                    "The default limit is 1. Each plan may contain more than one update operation.",
            title = "limit")
    public int mLimit = 1;

    /**
     * 命令参数
     */
    @Option(name = "--update-schema",
            description = "Includes schema axioms in the update plans")
    public boolean mUpdateSchema = false;

    /**
     * 命令参数
     */
    @Option(name = "--execute", description = "Executes the first update plan generated")
    public boolean mExecute = false;

    /**
     * 命令参数
     */
    @Option(name = {"-f", "--format"}, description = "Input data format: NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS",
            title = "format")
    public String mRdfFormat;

    /**
     * 要取消的推断（文件名或 RDF 字符串）
     */
    protected String mInput;

    /**
     * 数据库名称
     */
    protected String mDbName;

    /**
     * 构造函数
     *
     * @param theReader 密码读取器
     */
    @Inject
    public UndoInference(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected void execute(final ReasoningConnection theConn) throws DrasatorException {
        try {
            // The same namespaces serve twice: they let the input graph be parsed with the
            // database's prefixes omitted, and they shorten the printed SPARQL.
            Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);
            // The explainer is set to compute named graphs, merge explanations and use a count
            // limit of 100 before any proofs are requested.
            DrasatorExplainer aExplainer = createExplainer(theConn, aNamespaces).computeNamedGraphs()
                    .mergeExplanations()
                    .countLimit(100);

            Iterable<Proof> aProofs = aExplainer.proofs();
            // With no proofs there is nothing to undo. Under -i this means the database is
            // consistent; otherwise the given statement is not inferred. The message is chosen by
            // mInconsistency and the method returns before any planning.
            if (Iterables.isEmpty(aProofs)) {
                System.out.println((mInconsistency
                        ? get("explain.undo.error.consistent")
                        : get("explain.undo.error.inference.invalid")));

                return;
            }

            // 需要生成计划
            List<RepairPlanMetric> aMetrics = Lists.newArrayList();

            // Without --update-schema the preferInstanceUpdates metric goes into the list ahead of
            // planLength. With the flag only planLength is used.
            if (!mUpdateSchema) {
                aMetrics.add(RepairPlanMetrics.preferInstanceUpdates());
            }

            aMetrics.add(RepairPlanMetrics.planLength(aProofs));

            // for execute, we only need the first plan
            if (mExecute) {
                // The user's -l value is overwritten, because with --execute only one plan is ever
                // applied.
                mLimit = 1;
            }
            List<RepairPlan> aPlans = RepairPlanner.forProofs(aProofs)
                    .limit(mLimit)
                    .metrics(aMetrics)
                    .plans();

            // An empty plan list prints a message and then falls through. The loop below runs zero
            // times, so no update is executed.
            if (aPlans.isEmpty()) {
                System.out.println(get("explain.undo.no.plan"));
            }

            // 打印计划，如指定 --execute 则执行第一个计划
            for (int i = 1; i <= aPlans.size(); i++) {
                // The counter is 1-based so the printed plan numbers start at 1. For example, two
                // plans print as "plan 1" and "plan 2", read from indices 0 and 1.
                RepairPlan aPlan = aPlans.get(i - 1);

                if (mExecute) {
                    System.out.printf("# %s:%n", get("explain.undo.exec.plan"));
                }
                else {
                    System.out.printf("#%n# %s %d%n#%n", get("explain.undo.plan"), i);
                }

                // The SPARQL text is printed for every plan, including the one that is then
                // executed.
                String aUpdate = Updates.toSPARQL(aPlan, aNamespaces);

                System.out.println(aUpdate);

                if (mExecute) {
                    // only execute the first one
                    Updates.execute(aPlan, theConn);
                    System.out.printf("%n# %s%n", get("explain.undo.exec.success"));
                    // Stops after the first executed plan. The limit forced to 1 already leaves a
                    // single plan, and this break guarantees it.
                    break;
                }
            }
        } catch (UnsupportedRDFormatException e) {
            // This catch comes before the generic one so an unsupported format gets a message
            // listing the accepted formats. Every other exception, including CliException from
            // createExplainer, is wrapped in a new CliException below.
            throw new CliException(get("cmd.error.unsupported.format", e.getMessage(), "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS"));
        } catch (Exception e) {
            throw new CliException(e);
        }
    }

    private DrasatorExplainer createExplainer(final ReasoningConnection theConn, final Iterable<Namespace> theNamespaces) throws CliException, RDFParseException, IOException {
        // -i takes precedence, so any input argument is ignored when fixing an inconsistency.
        if (mInconsistency) {
            return theConn.explainInconsistency();
        }
        else if (mInput == null) {
            throw new CliException(get("explain.undo.error.nofile"));
        }

        // 只能有一个公理
        Model aInputGraph = CliUtil.readGraph(mInput, mRdfFormat, theNamespaces);
        // The input must hold exactly one non-declaration axiom. Zero or several make explain fail
        // early with a specific message.
        assertSingleAxiom(aInputGraph);

        Expression aInputExpression = ExpressionFactory.fromStatements(aInputGraph);
        return theConn.explain(aInputExpression);
    }

    // Declarations are not counted, so a graph with one axiom plus its declarations passes.
    private void assertSingleAxiom(Model theGraph) throws CliException {
        int aAxiomCount = getAxiomCount(theGraph);
        if (aAxiomCount == 0) {
            throw new CliException(get("explain.undo.error.axioms.none"));
        }
        if (aAxiomCount > 1) {
            throw new CliException(get("explain.undo.error.axioms.multiple"));
        }
    }

    // Counts the converted axioms minus those that are declarations. For
    // example, three axioms that include two declarations give a count of 1.
    private static int getAxiomCount(Model theGraph) {
        Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theGraph);
        // 声明公理不计入数量
        return aAxioms.size()
                - Iterators.size(Iterators.filter(aAxioms.iterator(), Declaration.class));
    }

    @Override
    protected final String connectionString() {
        // The first call parses mArgs and caches the result, and later calls return the cached
        // name without parsing again.
        if (mDbName != null) {
            return mDbName;
        }

        // With no positional arguments the result is null and mInput stays null.
        if (mArgs == null || mArgs.isEmpty()) {
            return mDbName;
        }

        // The first argument is the database name and the second, if present, is the input. Any
        // further arguments are ignored.
        mDbName = mArgs.get(0);

        if (mArgs.size() > 1) {
            mInput = mArgs.get(1);
        }

        return mDbName;
    }
}
