/*
 * Holds an execution context and its projection variable names, and turns the context's plan into
 * operators on demand. Every execute, executeChild or toString call translates the plan afresh
 * through the context. Top-level runs are reported to the context's monitor and wrapped as a query
 * root. Child runs skip the monitor and are wrapped as auxiliary operators. explain only costs and
 * renders the plan and never translates it.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.util.AutoCloseOperator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ExecutablePlanImpl implements ExecutablePlan {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanImpl.class);

    private final ExecutionContext mContext;

    private final List<String> mProjVars;

    ExecutablePlanImpl(ExecutionContext theContext, List<String> theProjVars) {
        mContext = theContext;
        mProjVars = theProjVars;
    }

    @Override
    public ConnectableConnection getConnection() {
        return mContext.getConnection();
    }

    @Override
    public String toString() {
        // The translated operator is closed by try-with-resources once it has been rendered. If
        // translation fails, the method falls back to the explain output with default namespaces
        // in non-verbose form.
        try (Operator aOperator = createOperator().getArg()){
            return StringRenderer.toString(aOperator);
        }
        catch (TranslateException e) {
            return explain(Namespaces.DEFAULT, false);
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
    public List<String> getProjectionVariables() {
        return mProjVars;
    }

    @Override
    public String explain(Iterable<Namespace> theNamespaces, boolean theVerbose) {

        Plan aPlan = mContext.getPlan();

        // Builds a coster from the context's reader, connection and an active-graph cache for the
        // plan's dataset, then renders a copy of the plan whose nodes carry the computed costs.
        Costs aCoster = Costs.newCosts(mContext.getReader(),
                                       mContext.getConnection(),
                                       CachedActiveGraph.of(aPlan.getQueryDataset()))
                             .build();

        Plan aCostedPlan = Plan.create(aCoster.costOfAll(aPlan.getNode()),
                                       aPlan.getQueryDataset(),
                                       aPlan.getVarInfo());

        ExplainRenderer aRenderer = new ExplainRenderer(theVerbose);
        aRenderer.setNamespaces(theNamespaces);
        return aRenderer.render(aCostedPlan);
    }

    private AutoCloseOperator createOperator() throws TranslateException {
        return AutoCloseOperator.forQueryRoot(mContext.translate());
    }

    @Override
    public SolutionIterator<Solution> execute() throws ExecutionException {
        return createAutoCloseOperator(false);
    }

    @Override
    public SolutionIterator<Solution> executeChild() throws ExecutionException {
        return createAutoCloseOperator(true);
    }

    /**
     * Each call produces a new operator tree, so a plan can be run more than once. The monitor's
     * executionStarted is called only for top-level runs, before the iterator is returned.
     */
    private SolutionIterator<Solution> createAutoCloseOperator(boolean isChild) {
        Operator aOperator = mContext.translate();

        if (!isChild) {
            mContext.getMonitor().executionStarted(aOperator.getExecutionContext());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executable plan:\n" + StringRenderer.toString(aOperator));
        }

        return isChild ? AutoCloseOperator.forAuxOperator(aOperator)
                       : AutoCloseOperator.forQueryRoot(aOperator);
    }
}
