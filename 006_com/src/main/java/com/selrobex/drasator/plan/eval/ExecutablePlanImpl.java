/*
 * Holds a logical plan with the translator, connection and optional monitor needed to run it, and
 * builds a fresh physical operator tree each time it is executed or rendered. createOperator makes
 * a new ExecutionContext sized to the plan's variables, translates the plan with it, and wraps the
 * root in an AutoCloseOperator that is handed that context. execute returns the wrapped operator
 * as an iteration whose OperatorException failures become ExecutionException. toString builds the
 * tree only to render it and closes it at once, falling back to the logical plan's explain text
 * when translation fails.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.util.AutoCloseOperator;
import com.google.common.base.Function;

import org.openrdf.model.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ExecutablePlan}.
 *
 */
final class ExecutablePlanImpl implements ExecutablePlan {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanImpl.class);

    /**
     * The underlying logical plan for execution
     */
    private final Plan mLogicalPlan;

    /**
     * The translator for creating physical operators from the logical plan
     */
    private final Translator mTranslator;

    /**
     * The active connection over which execution will occur
     */
    private final ConnectableConnection mConn;

    /**
     * The monitor notified about the execution
     */
    private final ExecutionMonitor mMonitor;

    /**
     * The monitor may be null; the ExecutionContext built from it substitutes a silent monitor in
     * that case.
     */
    ExecutablePlanImpl(final Translator theTranslator, final ConnectableConnection theConnection, final Plan thePlan, final ExecutionMonitor theMonitor) {
        mLogicalPlan = thePlan;
        mConn = theConnection;
        mTranslator = theTranslator;
        mMonitor = theMonitor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectableConnection getConnection() {
        return mConn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        try {
            // Rendering performs a full translation, which allocates a context with its own reader
            // and memory pools, so the operator is closed in the finally block below to release
            // them.
            final AutoCloseOperator aOp = createOperator();
            try {
                return StringRenderer.toString(aOp.getArg());
            }
            finally {
                try {
                    aOp.close();
                }
                catch (Exception e) {
                    // Close failures are only logged so that toString still returns the rendered
                    // text instead of throwing.
                    LOGGER.warn("Could not close operator after rendering plan", e);
                }
            }
        }
        catch (TranslateException e) {
            // return the logical plan as a string if we can't create a working tree
            return explain(Namespaces.DEFAULT);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Plan getPlan() {
        return mLogicalPlan;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String explain(final Iterable<Namespace> theNamespaces) {
        return PlanUtil.toExplainString(mLogicalPlan, theNamespaces);
    }

    /**
     * Create the operator stack needed for execution
     *
     * @return the root operator, closing its execution context when done
     * @throws TranslateException if the logical plan cannot be translated
     */
    private AutoCloseOperator createOperator() throws TranslateException {

        // Variable ids are used as zero-based slots in each solution, so the size is the highest
        // id plus one; a plan using variables 0 to 4 gets solutions of 5 columns.
        final ExecutionContext aContext = new ExecutionContext(mConn, mLogicalPlan.getVarInfo().getMaxVarId() + 1, mMonitor);
        final Operator aOp = mTranslator.translate(aContext, mLogicalPlan);
        // The context is passed to the wrapper rather than closed here, because the operators
        // translated with it still need it while results are read.
        return new AutoCloseOperator(aOp, mMonitor, aContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iteration<Solution, ExecutionException> execute() throws ExecutionException {

        try {
            final AutoCloseOperator aOp = createOperator();
            // The rendering is built only when debug logging is on, since it walks the whole
            // operator tree before any result is produced.
            if (LOGGER.isDebugEnabled()) { LOGGER.debug("Executable plan:\n" + StringRenderer.toString(aOp.getArg())); }
            return Iterations.transformException(aOp, new Function<OperatorException, ExecutionException>() {
                @Override
                public ExecutionException apply(final OperatorException e) {
                    // Only the message and cause of the OperatorException are carried over; the
                    // OperatorException itself is not kept as the cause.
                    return new ExecutionException(e.getMessage(), e.getCause());
                }
            });
        }
        catch (TranslateException e) {
            // A translation error without a message gets a generic one, and the original exception
            // is kept as the cause either way.
            throw new ExecutionException(e.getMessage() != null
                                         ? e.getMessage()
                                         : "Could not create execution plan for query", e);
        }
    }
}
