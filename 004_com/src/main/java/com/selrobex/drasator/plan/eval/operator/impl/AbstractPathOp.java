/*
 * Evaluates a path pattern as a query operator: for each start node from the start-node iterator,
 * a subclass-created search expands neighbors by running the path plan with that node as the
 * start, and finished edges are turned into path solutions. Neighbor lookups go through
 * getNeighbors, which optimizes the path plan once per operator and, when the optimizer deems it
 * reusable, caches it with marker constants so later start nodes only need a constant swap instead
 * of a new optimization. mCurrentStart, mSearch and mFoundPaths hold the per-start state that
 * reset, skip and close must tear down together.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.ConstantOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ValuesRewriter;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.paths.StartNodeIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traverse from a set of start nodes and follow a {@code PlanNode} structure to find paths to target nodes.
 * <p>
 *     The {@code PlanNode} structure is in the constructor parameter {@code thePath}. The start nodes for the
 *     traversal are given in {@code mPathStarts}.
 * </p>
 */
abstract class AbstractPathOp<S extends AbstractPathSearch> extends AbstractOperator implements PathOperator
{

    /**
     * Logs under the PathOperator category, so every path operator subclass shares one logger
     * name.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(PathOperator.class);

    /**
     * The optimizer names are read from fresh instances so they match the names the pipeline
     * filter in createPipelineBuilder compares against.
     */
    private static final String VALUES_REWRITER_NAME = new ValuesRewriter().name();
    private static final String CONSTANT_OPTIMIZER_NAME = new ConstantOptimize().name();

    final PathInfoMap.PathInfoMapFactory mPathInfoMapFactory;

    final Supplier<LongFIFOQueue> mQueueFactory;

    /**
     * Yields the start nodes in order; skipTo returns Long.MIN_VALUE once no start at or after the
     * target remains.
     */
    final StartNodeIterator mPathStarts;

    /**
     * Start node of the current search; it is the previous start handed to reuse when the cached
     * plan is rewritten for a new node.
     */
    long mCurrentStart = -3L;

    /**
     * Variable ids as returned by Variable.getName(); they are compared with == as ints
     * throughout.
     */
    int mPathVar, mStartVar, mEndVar;

    final PathEndPredicate mEndPredicate;

    final boolean mOnlyShortest;

    final boolean mCyclic;

    /**
     * The graph(s) the search should consider.  Used instead of the indexed-scoped actual active graph
     */
    CachedActiveGraph mCachedActiveGraph;

    /**
     * Underlying path expression. Do not use directly, use {@link #getNeighbors()} instead.
     */
    PlanNode mPath;

    /**
     * Cached optimized plan with marker constants in place of the start; it stays null until an
     * optimization is judged reusable, and performReset keeps it.
     */
    PlanNode mOptimizedPath;

    /**
     * Variable info from the last optimization, reused when each neighbor plan is translated.
     */
    private PlanVarInfo mVarInfo;

    /**
     * Iterator controlling the paths which have been found, but not yet returned by this operator. If empty the search
     * operator needs to be restarted.
     */
    CloseableIterator<Solution[]> mFoundPaths = CloseableIterator.empty();

    final int mMaxLength;

    /**
     * Null when no search is running; closeSearch restores this, and computeSkipTo reads it as "no
     * search yet".
     */
    S mSearch;

    /**
     * Single reusable solution that binds the path, start and end variables.
     */
    Solution mSolution;

    @SuppressWarnings("UnstableApiUsage")
    AbstractPathOp(ExecutionContext theExecCxt,
                   PlanNode thePath,
                   Variable thePathVar,
                   Variable thePathStartVar,
                   Variable thePathEndVar,
                   boolean theOnlyShortest,
                   boolean theCyclic,
                   StartNodeIterator thePathStartNodes,
                   PathEndPredicate thePathEndPredicate,
                   int theLengthLimit,
                   QueryDataset theQueryDataset,
                   PathInfoMap.PathInfoMapFactory thePathInfoFactory,
                   Supplier<LongFIFOQueue> theQueueFactory) {

        // Output is declared sorted by the start variable, which computeSkipTo relies on when it
        // skips by start node.
        super(theExecCxt, SortType.by(thePathStartVar.getName()));

        mPath = thePath;
        mPathVar = thePathVar.getName();
        mStartVar = thePathStartVar.getName();
        mEndVar = thePathEndVar.getName();

        mOnlyShortest = theOnlyShortest;
        mPathStarts = thePathStartNodes;
        mEndPredicate = thePathEndPredicate;
        // A negative limit means unbounded, so for example -1 becomes Integer.MAX_VALUE.
        mMaxLength = theLengthLimit < 0 ? Integer.MAX_VALUE : theLengthLimit;
        mCyclic = theCyclic;

        mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);

        mSolution = theExecCxt.getSolutionFactory().variables(
                ImmutableSet.of(mPathVar, mStartVar, mEndVar)).newSolution();

        mPathInfoMapFactory = thePathInfoFactory;

        mQueueFactory = theQueueFactory;

        // The guard avoids rendering the whole plan when trace logging is off.
        if (LOGGER.isTraceEnabled()) {
            trace(mPath, "Original path expression");
        }
    }

    private OptimizationPipeline.OptimizationPipelineBuilder createPipelineBuilder() {

        // A SIMPLE profile gets the minimal pipeline straight away, without scanning for filters
        // on the start variable.
        PlanProfile aViaProfile = PlanProfileChecker.getProfile(mPath);

        if (aViaProfile == PlanProfile.SIMPLE) {

            return OptimizationPipeline._minimal();
        }

        final MutableBoolean startInFilter = new MutableBoolean(false);

        // Stops at the first join constraint or filter that mentions the start variable;
        // startInFilter only ever moves from false to true.
        mPath.accept(new CancellablePlanNodeVisitor() {

            @Override
            public void visitJoin(JoinPlanNode theNode) {

                if (theNode.getConstraint() != null) {
                    doesStartAppearIn(theNode.getConstraint(), startInFilter);
                }

                if (startInFilter.isTrue()) {
                    // if it's already in a filter expression, we're done
                    cancel();
                }

                super.visitJoin(theNode);
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                doesStartAppearIn(theNode.getConstraint(), startInFilter);

                if (startInFilter.isTrue()) {
                    // if it's already in a filter expression, we're done
                    cancel();
                }

                super.visit(theNode);
            }
        });

        final PlanProfile aProfile = aViaProfile;

        // the values rewriter is always disabled; the constant optimizer too if a filter references the start variable
        final Set<String> aDisabled = startInFilter.isTrue()
                ? ImmutableSet.of(CONSTANT_OPTIMIZER_NAME, VALUES_REWRITER_NAME)
                : Collections.singleton(VALUES_REWRITER_NAME);

        // An optimizer runs only when the profile enables it and it is not in the disabled set.
        return OptimizationPipeline.forProfile(theOptimizer -> aProfile.isOptimizerEnabled(theOptimizer)
                && !aDisabled.contains(theOptimizer));
    }

    private void doesStartAppearIn(Expression theExpr, MutableBoolean theResult) {
        theExpr.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable theVar) {
                // ORs into the shared flag, so one earlier match is never cleared by later
                // variables.
                theResult.setValue(theResult.isTrue() || theVar.getName() == mStartVar);
            }
        });
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanNode getPath() {
        return mPath;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public Set<Integer> getVars() {
        return ImmutableSet.of(mPathVar, mStartVar, mEndVar);
    }

    private void closeSearch() {
        if (mSearch != null) {
            mSearch.close();
            mSearch = null;
        }
    }

    @Override
    public void close() throws OperatorException {
        // The search is closed first, then the end predicate, the start iterator and the pending
        // paths, and only then the base operator.
        closeSearch();
        mEndPredicate.close();
        mPathStarts.close();
        mFoundPaths.close();
        super.close();
    }

    /**
     * Clears per-start state and rewinds the start nodes; mCurrentStart is left as it was.
     */
    protected void performReset() {
        closeSearch();
        mPathStarts.reset();
        mFoundPaths.close();
        mFoundPaths = CloseableIterator.empty();
    }

    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        checkCanceled();
        final long aTarget = theSolution.get(mStartVar);
        // Already at or past the target start, so no skip is needed. After a reset (no search yet)
        // mCurrentStart is stale and still marks the cached plan, so the skip is always done.
        if (mSearch != null && mCurrentStart >= aTarget) {
            return computeNext();
        }
        // For example, with starts 5, 9, 12 and a target of 10, the iterator lands on 12; pending
        // paths from the old start are dropped before nextStart(12).
        final long aSkipped = mPathStarts.skipTo(aTarget);
        if (aSkipped != Long.MIN_VALUE) {
            mFoundPaths.close();
            mFoundPaths = CloseableIterator.empty();
            nextStart(aSkipped);
            return computeNext();
        }
        return endOfData();
    }

    /**
     * Prepares the operator for the next start node.
     *
     * @param theStart the next start node
     */
    abstract void nextStart(long theStart);

    private void trace(PlanNode theNode, String theCaption) {
        LOGGER.trace("{}:\n{}", theCaption, render(theNode));
    }

    private void debug(PlanNode theNode, String theCaption) {
        LOGGER.debug("{}:\n{}", theCaption, render(theNode));
    }

    private String render(PlanNode theNode) {
        return new ExplainRenderer().render(Plan.create(theNode, mCachedActiveGraph.getQueryDataset()));
    }

    /**
     * The first call optimizes from scratch; once a reusable plan is cached, later calls only
     * rewrite it for the new start node.
     */
    private PlanNode optimizePathIfNecessary(long thePreviousStart, long theCurrentStart) {

        PlanNode aResult;

        if (mOptimizedPath == null) {

            // The consumer stores the plan only if optimize finds it reusable, so a plan that is
            // not reusable is optimized again on every call.
            aResult = optimize(theCurrentStart, theResult -> mOptimizedPath = theResult);

        } else {

            aResult = reuse(thePreviousStart, theCurrentStart);
        }

        return aResult;
    }

    /**
     * Exposed for testing. Ideally would be package-private
     */
    PlanNode reuse(long thePreviousStart, long theCurrentStart) {
        // RecursiveOperators.PathConstantReplacer receives the previous and current start ids and
        // the mappings to rewrite the cached plan for the current node.
        PlanNode aResult = TransformingPlanNodeVisitor.transform(
                mOptimizedPath,
                new RecursiveOperators.PathConstantReplacer(thePreviousStart, theCurrentStart, mExecutionContext.getMappings()));

        if (LOGGER.isTraceEnabled()) {
            trace(aResult, "Reused plan");
        }

        return aResult;
    }

    private PlanNode optimize(long theCurrentStart, Consumer<PlanNode> theResultConsumer) {
        // Placeholder carrying the start id but a different value, used to tell constants that
        // were already in the path apart from the bound start variable.
        Constant aAuxConstant = Expressions.constant(Values.literal(Integer.MAX_VALUE), theCurrentStart);

        Value aStart = mExecutionContext.getMappings().getValue(theCurrentStart);

        // build a template in which the start variable and the start value are replaced by constants
        PlanNode aTemplateNode = PlanNodeVarReplacer.create()
            .var(mStartVar, Expressions.constant(aStart, theCurrentStart))
            .constant(aStart, aAuxConstant)
            .replace(ScopeCollapse.collapseLogical(mPath));

        Plan aUnoptimizedPlan = Plan.create(aTemplateNode, mCachedActiveGraph.getQueryDataset());

        OptimizationContext aContext = OptimizationContext.builder(mExecutionContext.getReader(), aUnoptimizedPlan.getVarInfo(), mCachedActiveGraph)
                .connection(mExecutionContext.getConnection())
                .build();

        // perform optimization on the template

        OptimizationPipeline.OptimizationPipelineBuilder aBuilder = createPipelineBuilder();

        // Lets the connection adjust the pipeline before it is built.
        mExecutionContext.getConnection().optimize(aBuilder);

        OptimizationResult aOptimizationResult = aBuilder.build().execute(aUnoptimizedPlan, aContext);

        PlanNode aResult = aOptimizationResult.getPlanNode();

        // now replace back the auxiliary constants with markers to be replaced at runtime

        aResult = PlanNodeVarReplacer.create()
            .term(
                Expressions.constant(aStart, theCurrentStart),
                new MarkerConstant(mStartVar, theCurrentStart, mExecutionContext.getMappings())
            )
            .term(aAuxConstant, Expressions.constant(aStart, theCurrentStart))
            .replace(aResult);

        mVarInfo = aOptimizationResult.getVarInfo();

        // Query rewritings being present is treated as reasoning being active, which adds a
        // stricter reuse check.
        ReuseDecisionFunction aReuseDecisionFunction = combineReuseDecisions(!mExecutionContext.getConnection().getQueryRewritings().isEmpty(), aOptimizationResult.getReuseFunction());

        boolean aReusable = aReuseDecisionFunction
                .decide(aUnoptimizedPlan, aOptimizationResult.getPlan(), aContext) == ReuseDecision.Reused;

        if (aReusable) {
            theResultConsumer.accept(aResult);
        }

        if (LOGGER.isDebugEnabled()) {
            debug(aResult, "Optimized path (" + (aReusable ? "" : "not ") + "reusable)");
        }

        return aResult;
    }

    /**
     * Without reasoning, only the optimizer's own decision applies; with it, the standard decision
     * is combined with a check over the unoptimized plan's scans.
     */
    private ReuseDecisionFunction combineReuseDecisions(boolean theReasoning, ReuseDecisionFunction theStandard) {

        if (theReasoning) {
            // excluded if the path itself contains certain predicates like rdf:type,
            // which might be subject to reasoning
            ReuseDecisionFunction aReasoningFunction = (theUnoptimized, theOptimized, theContext) -> {

                MutableObject<ReuseDecision> aResult = new MutableObject<>(ReuseDecision.Reused);

                theUnoptimized.getNode().accept(new CancellablePlanNodeVisitor() {

                    @Override
                    public void visit(ScanNode theScan) {
                        QueryTerm aPredicate = theScan.getPredicate();

                        // Reads as: predicate is the start variable, OR (predicate is a constant
                        // AND equals the rdf:type id); either case blocks reuse and ends the
                        // visit.
                        if (aPredicate.getName() == mStartVar ||
                                aPredicate.isConstant()
                                && aPredicate.getIndex() == mExecutionContext.getMappings().getID(RDF.TYPE)) {
                            aResult.setValue(ReuseDecision.ReplaceNotReused);
                            cancel();
                        }
                    }
                });

                return aResult.getValue();
            };

            return ReuseDecisionFunctions.combine(theStandard, aReasoningFunction);
        }
        else {
            return theStandard;
        }
    }

    /**
     * Handed to the search as its neighbor lookup, so each expanded node triggers
     * optimizePathIfNecessary.
     */
    LongFunction<CloseableIterator<Solution>> getNeighbors() {
        return this::getNeighborsForNode;
    }

    CloseableIterator<Solution> getNeighborsForNode(long node) {
        // mCurrentStart is passed as the previous start, and the node being expanded becomes the
        // constant the plan is run with.
        return translate(optimizePathIfNecessary(mCurrentStart, node));
    }

    private CloseableIterator<Solution> translate(PlanNode theNode) {
        // Reuses mVarInfo from the last optimization rather than deriving variable info from the
        // rewritten node.
        final Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);

        return mExecutionContext.translate(aPlan);
    }

    Iterator<Solution[]> constructPaths(Solution lastEdge) throws DrasatorException {
        final long start = lastEdge.get(mStartVar);
        final long end = lastEdge.get(mEndVar);
        LOGGER.trace("Constructing paths for {} -> {}, start node: {}", start, end, mCurrentStart);
        // An edge that leaves the current start directly is already a complete one-edge path.
        if (start == mCurrentStart) {
            return Iterators.singletonIterator(new Solution[] {lastEdge});
        }
        // Found a path
        return mOnlyShortest
                ? new ShortestPathsIterator(end, mStartVar, mSearch, lastEdge)
                : new AllPathsIterator(end, mCurrentStart, mStartVar, mSearch, lastEdge, mMaxLength);
    }
}
