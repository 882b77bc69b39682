/*
 * Checks, for each graph context that applies, whether a fixed start node reaches a fixed end node
 * through the property path, and emits one solution per context where it does, binding only the
 * context variable if there is one. The constructor rewrites the path so its constant end becomes
 * a fresh variable, then optimizes the result as a template. computeNext lazily builds the list of
 * candidate contexts, translates the template into an operator for each context, and scans that
 * operator's solutions for one whose end variable equals the wanted end. The returned solution is
 * a single mutable object reused for every result.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Set;

/**
 * Property path operator whose start and end are constants; it binds at most the context variable.
 */
final class NoVarsPropertyPathOp extends AbstractOperator implements PropertyPathOperator, BindsVariables {

    private PropertyPathPlanNode mTemplateNode;

    private final long mStart;

    private final long mEnd;

    private final QueryTerm mContext;

    private final long[] mNamedGraphs;

    private final Solution mMutableSolution;

    private final PlanVarInfo mVarInfo;

    private final CachedActiveGraph mCachedActiveGraph;

    private LongIterator mContexts = null;

    NoVarsPropertyPathOp(ExecutionContext theExecContext, PropertyPathPlanNode thePP, QueryDataset theDataset) {
        super(theExecContext, (thePP.getContext() != null && thePP.getContext().isVariable()) ? SortType.by(thePP.getContext().getName()) : SortType.UNSORTED);
        mCachedActiveGraph = CachedActiveGraph.of(theDataset);
        mTemplateNode = createTemplateNode(thePP);
        mVarInfo = PlanVarInfo.create(mTemplateNode);
        mStart = thePP.getPathStart().getIndex();
        mEnd = thePP.getPathEnd().getIndex();
        mContext = thePP.getContext();
        mNamedGraphs = PlanUtil.getActiveGraph(thePP.getScope(), thePP.getContext(), mCachedActiveGraph, theExecContext.getMappings());
        // mContext must already be assigned here, since getVars reads it to choose the solution's
        // variables.
        mMutableSolution = mExecutionContext.getSolutionFactory().variables(getVars()).newSolution();
    }

    private PropertyPathPlanNode createTemplateNode(PropertyPathPlanNode thePP) {
        // The fresh end variable is one above the highest variable in the path, or 0 for a path
        // with none, so it cannot clash with any of them; for example, path variables {2, 5} give
        // variable 6.
        Variable aEndVar = Expressions.variable(thePP.getPath().getAllVars().isEmpty() ? 0 : 1 + Ordering.natural().max(thePP.getPath().getAllVars()));
        // Replacing the constant end with that variable makes the evaluated path enumerate
        // reachable end nodes, and computeNext compares each of them with mEnd.
        PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false).constant(thePP.getPathEnd().getValue().value(), aEndVar);
        PlanNode aTemplate = aReplacer.replace(thePP.getPath());
        return thePP.toBuilder().pathEnd(aEndVar).path(optimize(aTemplate)).build();
    }

    private PlanNode optimize(PlanNode thePathTemplate) {
        Plan aPlan = Plan.create(thePathTemplate, mCachedActiveGraph.getQueryDataset());
        OptimizationPipeline aPipeline;
        // Paths profiled as SIMPLE go through the minimal pipeline, and all others through the
        // default one.
        if (PlanProfileChecker.getProfile(thePathTemplate) == PlanProfile.SIMPLE) {
            aPipeline = OptimizationPipeline._minimal().build();
        } else {
            aPipeline = OptimizationPipeline._default().build();
        }
        return aPipeline.execute(aPlan, OptimizationContext.create(mExecutionContext.getReader(), aPlan.getVarInfo(), mCachedActiveGraph)).getPlanNode();
    }

    @Override
    public QueryTerm getStart() {
        return Expressions.constant(mStart, mExecutionContext.getMappings());
    }

    @Override
    public QueryTerm getEnd() {
        return Expressions.constant(mEnd, mExecutionContext.getMappings());
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    @Override
    public Set<Integer> getVars() {
        return mContext != null && mContext.isVariable() ? Collections.singleton(mContext.getName()) : Collections.emptySet();
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() {
        // The contexts are built on the first call after construction or after performReset.
        if (mContexts == null) {
            // With no context there is one pass with value 0; a variable context is limited to
            // values that contextsForNode returns for both the start and the end within the named
            // graphs; a constant context yields its own index.
            if (mContext == null) {
                mContexts = LongIterators.singleton(0L);
            }
            else if (mContext.isVariable()) {
                IndexReader aReader = mExecutionContext.getReader();
                SkippingLongIterator aStartInContexts = IndexUtils.contextsForNode(aReader, mStart, mNamedGraphs);
                SkippingLongIterator aEndInContexts = IndexUtils.contextsForNode(aReader, mEnd, mNamedGraphs);
                mContexts = intersection(aStartInContexts, aEndInContexts);
            }
            else {
                mContexts = LongIterators.singleton(mContext.getIndex());
            }
        }
        while (true) {
            if (!mContexts.hasNext()) {
                return endOfData();
            }
            long aContext = mContexts.next();
            if (aContext == -1L && mTemplateNode.getScope() == QueryDataset.Scope.Named) {
                // context -1 is skipped in named scope
                continue;
            }
            // try-with-resources closes the per-context operator whether or not a match is found.
            Operator aOp = createUnboundEndOperator(aContext);
            try (aOp) {
                while (aOp.hasNext()) {
                    Solution aSingleSolution = aOp.next();
                    // The scan stops at the first solution whose end variable equals mEnd, so each
                    // context contributes at most one result.
                    if (aSingleSolution.get(mTemplateNode.getPathEnd().getName()) == mEnd) {
                        setContext(aContext);
                        // The same mutable solution is returned every time, so a caller's copy
                        // changes on the next call.
                        return mMutableSolution;
                    }
                }
            }
        }
    }

    /**
     * Creates the operator evaluating the template node in the given context. A variable context is bound to the
     * given context in named scope and the template is optimized again; a constant context is replaced by it.
     */
    private Operator createUnboundEndOperator(long theContext) {
        PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false);
        QueryTerm aContextTerm = mTemplateNode.getContext();
        if (aContextTerm != null) {
            if (aContextTerm.isVariable()) {
                // In named scope the context variable becomes the current context constant, and
                // the result is stored back into mTemplateNode, so later calls start from this
                // rewritten template.
                if (mTemplateNode.getScope() == QueryDataset.Scope.Named) {
                    aReplacer.var(mContext.getName(), Expressions.constant(theContext, mExecutionContext.getMappings()));
                    mTemplateNode = (PropertyPathPlanNode) aReplacer.replace(mTemplateNode);
                }
                // Every variable-context template is optimized again before translation, because
                // binding the context can change the best plan.
                mTemplateNode = (PropertyPathPlanNode) optimize(mTemplateNode);
            }
            else {
                // A constant context value is replaced by the current context.
                aReplacer.constant(mTemplateNode.getContext().getValue().value(), Expressions.constant(theContext, mExecutionContext.getMappings()));
                mTemplateNode = (PropertyPathPlanNode) aReplacer.replace(mTemplateNode);
            }
        }
        // A fresh operator is translated for each context; computeNext closes it after scanning.
        return mExecutionContext.translate(Plan.create(mTemplateNode, mCachedActiveGraph.getQueryDataset(), mVarInfo));
    }

    private CloseableLongIterator intersection(SkippingLongIterator theStartInContexts, SkippingLongIterator theEndInContexts) {
        return new AbstractLongIterator() {

            // -3L marks that there is no current value on this side.
            long mLeft = -3L;

            long mRight = -3L;

            protected void performReset() {
                theStartInContexts.reset();
                theEndInContexts.reset();
                mLeft = -3L;
                mRight = -3L;
            }

            @Override
            public void close() {
                theStartInContexts.close();
                theEndInContexts.close();
            }

            protected long computeNext() {
                do {
                    if (mLeft == -3L) {
                        if (!theStartInContexts.hasNext()) {
                            return endOfData();
                        }
                        mLeft = theStartInContexts.next();
                    }
                    // Leapfrog step: the side that is behind skips to the other. For example,
                    // start contexts {1, 4, 7} and end contexts {4, 9} give left 1, then right
                    // skips to 4, left skips to 4, and 4 is returned.
                    if (mRight == -3L || mRight < mLeft) {
                        mRight = theEndInContexts.skipTo(mLeft);
                    }
                    else if (mRight > mLeft) {
                        mLeft = theStartInContexts.skipTo(mRight);
                    }
                    // A skip result of Long.MIN_VALUE from either side is treated as exhaustion.
                    if (mLeft == Long.MIN_VALUE || mRight == Long.MIN_VALUE) {
                        return endOfData();
                    }
                } while (mLeft != mRight);
                // Clearing the left value makes the next call advance the start iterator past the
                // context just returned.
                mLeft = -3L;
                return mRight;
            }
        };
    }

    private void setContext(long theContext) {
        if (mContext != null && mContext.isVariable())
            mMutableSolution.set(mContext.getName(), theContext);
    }

    protected void performReset() {
        // Closing and dropping the iterator makes the next computeNext rebuild the contexts from
        // scratch.
        if (mContexts instanceof CloseableLongIterator) {
            ((CloseableLongIterator) mContexts).close();
        }
        mContexts = null;
    }

    @Override
    public void close() {
        super.close();
        if (mContexts instanceof CloseableLongIterator) {
            ((CloseableLongIterator) mContexts).close();
        }
    }
}
