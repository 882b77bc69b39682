/*
 * Base for operators that evaluate a property path from a start term to an end term, optionally
 * inside a context graph, with a minimum path length. Subclasses read the terms through the
 * protected getters and turn path sub-expressions into operators through the three createOp
 * variants. Each variant may optimize the node, wraps it in a Plan and has the execution context
 * translate it. A Scan path gets a lightweight sort-type optimizer per instance, while other paths
 * use one default pipeline shared by all instances.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.SetOperatorSortType;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPropertyPathOperator extends AbstractOperator implements PropertyPathOperator {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractPropertyPathOperator.class);

    /**
     * Built once and shared by every instance, so optimization does not rebuild the pipeline per
     * operator.
     */
    private static final OptimizationPipeline OPTIMIZATION_PIPELINE = OptimizationPipeline._default().build();

    private final QueryTerm mPathStart;
    private final QueryTerm mPathEnd;
    private final QueryTerm mContext;
    private final long[] mActiveGraph;
    protected final PlanNode mPathExpr;
    private final long mMinLength;
    /**
     * Non-null only when the path expression is a Scan; createOp uses that to choose between this
     * optimizer and the full pipeline.
     */
    private final SetOperatorSortType mSimpleOptimizer;
    protected final Solution mTemplateSolution;
    protected final PlanVarInfo mRootVarInfo;

    public AbstractPropertyPathOperator(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength, QueryTerm thePathStart,
                                        QueryTerm thePathEnd, QueryTerm theContext, long[] theActiveGraph, SortType theSortType, PlanVarInfo theInfo) {
        // Gets a fresh solution from the context to serve as the template.
        this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, theSortType, theInfo, theIndex.newSolution());
    }

    protected AbstractPropertyPathOperator(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength, QueryTerm thePathStart,
                                           QueryTerm thePathEnd, QueryTerm theContext, long[] theActiveGraph, PlanVarInfo theInfo) {
        // Fixes the sort type to UNSORTED for subclasses that do not supply one.
        this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, SortType.UNSORTED, theInfo, theIndex.newSolution());
    }

    protected AbstractPropertyPathOperator(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength, QueryTerm thePathStart,
                                           QueryTerm thePathEnd, QueryTerm theContext, long[] theActiveGraph, SortType theSortType, PlanVarInfo theVarInfo, Solution theTemplateSolution) {
        super(theIndex, theSortType);

        mRootVarInfo = theVarInfo;

        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mPathExpr = thePathExpr;
        mMinLength = theMinLength;
        mContext = theContext;

        mActiveGraph = theActiveGraph;
        mSimpleOptimizer = thePathExpr.getType() == PlanNodeType.Scan
                                  ? new SetOperatorSortType()
                                  : null;

        mTemplateSolution = theTemplateSolution;

        // Cleared here so subclasses start from an empty template even if the caller passed a
        // solution that already holds bindings.
        mTemplateSolution.clear();
    }

    protected QueryTerm getContext() {
        return mContext;
    }

    protected long[] getActiveGraph() {
        return mActiveGraph;
    }

    protected long getMinLength() {
        return mMinLength;
    }

    protected QueryTerm getPathEnd() {
        return mPathEnd;
    }

    protected QueryTerm getPathStart() {
        return mPathStart;
    }

    @Override
    public PlanNode getPath() {
        return mPathExpr;
    }

    @Override
    public final void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public final Collection<Integer> getVars() {
        // Only unbound terms count as variables. A hash set keeps a variable used as both start
        // and end, as in ?x path ?x, to one entry.
        Set<Integer> aSet = Sets.newHashSet();

        if (!PlanUtil.isBound(mPathStart)) {
            aSet.add(mPathStart.getName());
        }

        if (!PlanUtil.isBound(mPathEnd)) {
            aSet.add(mPathEnd.getName());
        }

        // The context is optional, so a null context adds nothing.
        if (mContext != null && !PlanUtil.isBound(mContext)) {
            aSet.add(mContext.getName());
        }

        return aSet;
    }

    /**
     * Optimizes and plans against the root variable info.
     */
    protected Operator createOp(PlanNode theNode) throws OperatorException {
        return createOp(theNode, false, true);
    }

    /**
     * Builds variable info from the node itself, so the sub-plan does not share the root info.
     */
    protected Operator createOpWithNewPlan(PlanNode theNode) throws OperatorException {
        return createOp(theNode, true, true);
    }

    /**
     * Skips optimization and plans against the root variable info.
     */
    protected Operator createOpWithoutOptimization(PlanNode theNode) throws OperatorException {
        return createOp(theNode, false, false);
    }

    private Operator createOp(PlanNode theNode, boolean theCreateNewPlan, boolean theOptimize) throws OperatorException {
        try {
            IndexReader aReader = getReader();

            PlanNode aNode = theNode;
            // Fresh info is built for a new plan, or when optimizing without the simple optimizer.
            // For example, createOp on a Scan path passes false and true, finds the simple
            // optimizer set, and keeps the root info.
            PlanVarInfo aInfo = theCreateNewPlan || (theOptimize && mSimpleOptimizer == null)
                                ? PlanVarInfo.create(theNode)
                                : mRootVarInfo;

            if (theOptimize) {
                // The simple optimizer is used only for plans that share the root info; a new plan
                // always goes through the full pipeline.
                if (mSimpleOptimizer != null && !theCreateNewPlan) {
                    aNode = mSimpleOptimizer.optimize(aNode, aInfo, aReader);
                }
                else {
                    final OptimizationPipeline.OptimizationResult aOptimizationResult = OPTIMIZATION_PIPELINE.execute(aReader, aNode, aInfo);
                    aNode = aOptimizationResult.getNode();
                    // The pipeline may return adjusted variable info along with the rewritten
                    // node.
                    aInfo = aOptimizationResult.getInfo();
                }
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(PlanUtil.toString(aNode));
            }

            // The optimized info is used only for a new plan; otherwise the plan is built on the
            // root info.
            Plan aPlan = Plan.create(aNode, theCreateNewPlan ? aInfo : mRootVarInfo);

            return mExecutionContext.translate(aPlan);
        }
        catch (Exception e) {
            // An OperatorException is rethrown unchanged; any other exception is wrapped in one.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    @Override
    public String toString() {
        // Prints start, end, the optional context, the single sort key and the minimum length
        // followed by "+".
        return String.format("%s(%s -> %s%s sort=%d %d+)", getClass().getSimpleName(), getPathStart(), getPathEnd(), (getContext() != null ? " in " + getContext() : ""), getSortType().getSingleSortKey(), mMinLength);
    }
}
