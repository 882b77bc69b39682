/*
 * Executes a plan held in an `ExecutionContext` by translating it into an operator tree on each
 * `execute` or `toString` call. `explain` costs the plan instead of translating it and renders the
 * costed copy with the given namespaces.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.util.AutoCloseOperator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link ExecutablePlan}
 */
final class ExecutablePlanImpl implements ExecutablePlan {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanImpl.class);

    private final ExecutionContext mContext;

    ExecutablePlanImpl(final ExecutionContext context) {
        mContext = context;
    }

    @Override
    public ConnectableConnection getConnection() {
        return mContext.getConnection();
    }

    @Override
    public String toString() {
        // The operator built just for rendering is closed again here; if translation fails, the
        // costed explain text is returned instead.
        try (Operator o = createOperator()) {
            return StringRenderer.toString(o);
        }
        catch (TranslateException e) {
            return explain(Namespaces.DEFAULT);
        }
    }

    @Override
    public Plan getPlan() {
        return mContext.getPlan();
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return mContext;
    }

    @Override
    public String explain(final Iterable<Namespace> theNamespaces) {
        final Plan aPlan = mContext.getPlan();
        // A coster is built on each call from the reader, connection and the plan's dataset, so
        // costs reflect current statistics.
        Costs aCoster = Costs.newCosts(mContext.getReader(), mContext.getConnection(), CachedActiveGraph.of(aPlan.getQueryDataset())).build();

        Plan costPlan = Plan.create(aCoster.costOfAll(aPlan.getNode()), aPlan.getQueryDataset(), aPlan.getVarInfo());

        ExplainRenderer aRenderer = new ExplainRenderer();
        aRenderer.setNamespaces(theNamespaces);
        return aRenderer.render(costPlan);
    }

    /**
     * Each call translates anew, so every execution gets its own operator tree.
     */
    private AutoCloseOperator createOperator() throws TranslateException {
        return new AutoCloseOperator(mContext.translate());
    }

    @Override
    public SolutionIterator execute() throws ExecutionException {
        try {
            // The operator is not closed here; it is returned as the iterator, and closing it
            // falls to the caller.
            AutoCloseOperator aOp = createOperator();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executable plan:\n" + StringRenderer.toString(aOp.getArg()));
            }

            return aOp;
        }
        catch (Exception e) {
            // Any failure is wrapped with its message, or a generic one when the cause has none.
            throw new ExecutionException(e.getMessage() != null ? e.getMessage() : "Could not create execution plan for query", e);
        }
    }
}
