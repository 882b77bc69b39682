/*
 * Answers a property path whose start and end are both constants by testing, for each graph
 * context, whether the end is reachable from the start. The constructor rewrites the path into a
 * template whose end is a fresh variable and optimizes it. computeNext then lazily picks the
 * candidate contexts, builds and runs an operator from the template for each one, and returns the
 * shared mutable solution as soon as a result's end value equals the constant end. A variable
 * context is bound in that solution. mContexts holds the progress, and performReset drops it so
 * the contexts are recomputed.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.cancellation.CancellationPoint;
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
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Set;

/**
 * A property path operator specific for the case where we have no variables on either side, e.g. :book dc:creator+ :author
 *
 */
final class NoVarsPropertyPathOp extends AbstractOperator implements PropertyPathOperator, BindsVariables {
    /**
     * Not final because createUnboundEndOperator rewrites it with each context's binding and
     * re-optimizes it.
     */
    private PropertyPathPlanNode mTemplateNode;

    /**
     * Persisted index of the constant start; together with mEnd it limits the context lookups, and
     * mEnd is compared with each result's end variable.
     */
    private final long mStart;

    private final long mEnd;

    private final QueryTerm mContext;

    /**
     * Active graphs for the path's scope and context, passed to the context lookups in
     * computeNext.
     */
    private final long[] mNamedGraphs;

    /**
     * A single solution reused for every match, so callers receive the same object each time with
     * only the context value rewritten.
     */
    private final Solution mMutableSolution;

    private final PlanVarInfo mVarInfo;

    private final CachedActiveGraph mCachedActiveGraph;

    /**
     * Candidate contexts; null until the first computeNext call and again after a reset.
     */
    private LongIterator mContexts = null;

    NoVarsPropertyPathOp(final ExecutionContext theExecContext,
                         final PropertyPathPlanNode thePP,
                         final QueryDataset theDataset) {
        super(theExecContext, thePP.getContext() != null && thePP.getContext().isVariable() ? SortType.by(thePP.getContext().getName())
                                                                                            : SortType.UNSORTED);

        // Setup fields
        mCachedActiveGraph = CachedActiveGraph.of(theDataset);
        // Must follow the mCachedActiveGraph assignment, since optimize reads its dataset;
        // mVarInfo is then derived from the rewritten template.
        mTemplateNode = createTemplateNode(thePP);
        mVarInfo = PlanVarInfo.create(mTemplateNode);

        // Save persisted identifiers off from the compile time path. The start and end are constants
        // and we can compare once to avoid lots later.
        mStart = thePP.getPathStart().getIndex();
        mEnd = thePP.getPathEnd().getIndex();

        // The rest
        mContext = thePP.getContext();
        mNamedGraphs = PlanUtil.getActiveGraph(thePP.getScope(), thePP.getContext(), mCachedActiveGraph, theExecContext.getMappings());

        // There is only populating at a constant index of the mutable solution
        mMutableSolution = mExecutionContext.getSolutionFactory().variables(getVars()).newSolution();
    }

    private PropertyPathPlanNode createTemplateNode(final PropertyPathPlanNode thePP) {
        // The fresh end variable is one above the largest path variable, or 0 when the path has
        // none, so it clashes with no existing variable. Example: path variables {2, 7} give
        // variable 8.
        final Variable aEndVar = Expressions.variable(thePP.getPath().getAllVars().isEmpty() ? 0 : 1 + ((Integer) Ordering.natural().max(thePP.getPath().getAllVars())).intValue());
        // Replacing the constant end with that variable makes the template yield every reachable
        // end; computeNext then keeps only results equal to mEnd.
        final PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false).term(thePP.getPathEnd(), aEndVar);
        final PlanNode aTemplate = aReplacer.replace(thePP.getPath());
        return thePP.toBuilder().pathEnd(aEndVar).path(optimize(aTemplate)).build();
    }

    private PlanNode optimize(final PlanNode thePathTemplate) {
        final Plan aPlan = Plan.create(thePathTemplate, mCachedActiveGraph.getQueryDataset());
        // The template is optimized as a standalone plan over the same dataset, with a copy of the
        // execution context bound to that plan.
        return OptimizationPipeline.forProfile(PlanProfileChecker.getProfile(thePathTemplate)).build().execute(aPlan, OptimizationContext.create(mExecutionContext.copyFor(aPlan))).getPlanNode();
    }

    @Override
    public QueryTerm getStart() {
        // Rebuilds a constant term from the stored index through the current mappings.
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
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() {
        // Setup the contexts the first time around. We don't know the order or a good way to order them
        // so will just go with it.

        if (mContexts == null) {
            // Without a context, a single context value 0 is iterated, so the loop below runs
            // once.
            if (mContext == null) {
                mContexts = LongIterators.singleton(0L);
            }
            else {
                if (mContext.isVariable()) {
                    final IndexReader aReader = mExecutionContext.getReader();
                    // A variable context can only match graphs holding both the start and the end
                    // node, so the candidates are the intersection of the two context lists.
                    final SkippingLongIterator aStartInContexts = IndexUtils.contextsForNode(aReader, mStart, mNamedGraphs, (CancellationPoint) mExecutionContext.getCancellationPointSupplier().get());
                    final SkippingLongIterator aEndInContexts = IndexUtils.contextsForNode(aReader, mEnd, mNamedGraphs, (CancellationPoint) mExecutionContext.getCancellationPointSupplier().get());

                    mContexts = intersection(aStartInContexts, aEndInContexts);
                }
                else {
                    mContexts = LongIterators.singleton(mContext.getIndex());
                }
            }
        }

        while (mContexts.hasNext()) {
            final long aContext = mContexts.next();

            if (aContext == -1 && mTemplateNode.getScope() == QueryDataset.Scope.Named) {
                continue;
            }

            // try-with-resources closes each per-context operator, including when a match returns
            // early.
            try (final Operator aOp = createUnboundEndOperator(aContext)) {
                // If it's got something, then populate the solution
                // and return the solution.
                while (aOp.hasNext()) {
                    // The first result whose end variable equals mEnd proves the path in this
                    // context; the remaining results are not read, so each context yields at most
                    // one solution.
                    if (aOp.next().get(mTemplateNode.getPathEnd().getName()) == mEnd) {
                        setContext(aContext);
                        return mMutableSolution;
                    }
                }
            }
        }

        // We've exhausted the contexts iterator, all done with no match!
        return (Solution) endOfData();
    }

    private Operator createUnboundEndOperator(final long theContext) {
        // Always replace contents with terms we know. Optimize away any constants.
        final PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false);

        final QueryTerm aContextTerm = mTemplateNode.getContext();
        if (aContextTerm != null) {
            if (aContextTerm.isVariable()) {
                // Trying to populate a variablized context. Only need to do anything if we're using
                // the active named graph and will bind it to a known constant
                if (mTemplateNode.getScope() == QueryDataset.Scope.Named) {
                    // The context variable is replaced with this context's constant only for Named
                    // scope; other scopes keep the variable.
                    aReplacer.var(mContext.getName(), Expressions.constant(theContext, mExecutionContext.getMappings()));
                    mTemplateNode = (PropertyPathPlanNode) aReplacer.replace(mTemplateNode);
                }

                // Always re-optimize because of the var/var match to optimize
                mTemplateNode = (PropertyPathPlanNode) optimize(mTemplateNode);
            }
            else {
                // A constant context in the template is replaced by the constant for the current
                // context value.
                aReplacer.constant(mTemplateNode.getContext().getValue().value(),
                        Expressions.constant(theContext, mExecutionContext.getMappings()));
                mTemplateNode = (PropertyPathPlanNode) aReplacer.replace(mTemplateNode);
            }
        }

        // Translated with mVarInfo, so the operator uses the variable layout computed from the
        // template at construction.
        return mExecutionContext.translate(Plan.create(mTemplateNode, mCachedActiveGraph.getQueryDataset(), mVarInfo));
    }


    /**
     * Merge intersection of two context sequences treated as ascending: the lower side is skipped
     * up to the other until both agree. Example: start [2, 5, 9], end [5, 9]: the right side skips
     * to 5, the left skips to 5, and 5 is returned; then the left reads 9, the right skips to 9,
     * and 9 is returned; then the left runs out.
     */
    private CloseableLongIterator intersection(final SkippingLongIterator theStartInContexts, final SkippingLongIterator theEndInContexts) {
        return new AbstractLongIterator() {
            // -3 marks a side with no value read yet; performReset restores the mark on both
            // sides.
            long mLeft = -3;
            long mRight = -3;

            @Override
            protected void performReset() {
                theStartInContexts.reset();
                theEndInContexts.reset();
                mLeft = -3;
                mRight = -3;
            }

            @Override
            public void close() {
                theStartInContexts.close();
                theEndInContexts.close();
            }

            @Override
            protected long computeNext() {
                while (true) {
                    if (mLeft == -3) {
                        if (theStartInContexts.hasNext()) {
                            mLeft = theStartInContexts.next();
                        }
                        else {
                            return endOfData();
                        }
                    }

                    // Only one side moves per pass: the right side catches up when it is unread or
                    // behind, otherwise the left side catches up to the right.
                    if (mRight == -3 || mRight < mLeft) {
                        mRight = theEndInContexts.skipTo(mLeft);
                    }
                    else if (mRight > mLeft) {
                        // Always make sure we seek left by the right side
                        mLeft = theStartInContexts.skipTo(mRight);
                    }

                    // Every time we retrieve anything, make sure we're still good
                    if (mLeft == Long.MIN_VALUE || mRight == Long.MIN_VALUE) {
                        // A Long.MIN_VALUE from either side is taken as that side being exhausted.
                        return endOfData();
                    }

                    // If we've got a match, reset mLeft so it will advance the next time around and return
                    // the match, otherwise keep seeking
                    if (mLeft == mRight) {
                        // Clearing mLeft makes the next call read a fresh start context instead of
                        // returning the same match again.
                        mLeft = -3;
                        return mRight;
                    }
                }
            }
        };
    }

    private void setContext(final long theContext) {
        // With a constant or absent context, the solution has no slot to set and is returned
        // unchanged.
        if (mContext != null && mContext.isVariable()) {
            mMutableSolution.set(mContext.getName(), theContext);
        }
    }

    @Override
    protected void performReset() {
        // Closing and nulling the iterator makes the next computeNext rebuild the context list
        // from the start.
        if (mContexts instanceof CloseableLongIterator) {
            ((CloseableLongIterator) mContexts).close();
        }
        mContexts = null;
    }

    @Override
    public void close() {
        super.close();

        // Releases the context iterator, including the two index iterators behind an intersection.
        if (mContexts instanceof CloseableLongIterator) {
            ((CloseableLongIterator) mContexts).close();
        }
    }
}
