package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.PathSerializationContext;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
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
 * Common path operator logic.
 */
abstract class AbstractPathOp<S extends AbstractPathSearch> extends AbstractOperator implements PathOperator {
    static final Logger LOGGER = LoggerFactory.getLogger(PathOperator.class);

    private static final String VALUES_REWRITER_NAME = new ValuesRewriter().name();

    private static final String CONSTANT_OPTIMIZER_NAME = new ConstantOptimize().name();

    final PathInfoMap.PathInfoMapFactory mPathInfoMapFactory;
    final Supplier<LongFIFOQueue> mQueueFactory;
    /**
     * The nodes to start traversing the path from (i.e. the full range of that occurs
     * on the left side of a path join).
     */
    final StartNodeIterator mPathStarts;
    /**
     * Current start node currently used for path evaluation.
     */
    long mCurrentStart = -3;
    /**
     * Variable name of the 'path' variable that identifies successful path evaluations by
     * its bindings.
     */
    int mPathVar;
    /**
     * Variable name of the pre-bound start variable.
     */
    int mStartVar;
    /**
     * Variable name of the post-bound end variable.
     */
    int mEndVar;
    /**
     * Checks whether a path is finished, i.e. we have found an end node.
     */
    final PathEndPredicate mEndPredicate;
    /**
     * Whether only shortest paths are searched.
     */
    final boolean mOnlyShortest;
    /**
     * Whether the path is cyclic (in which case we must be careful not to return the same node instance for
     * both the start and the end node of the path).
     */
    final boolean mCyclic;
    /**
     * Whether the path starts at the ?end node (for performance reasons, we traverse paths from the
     * rhs variables whose ranges should be smaller).
     */
    final boolean mReversed;
    /**
     * Cache for the dataset to evaluate the path on (used for performance reasons to avoid re-computing it for
     * each extracted path).
     */
    CachedActiveGraph mCachedActiveGraph;
    /**
     * The path expression that is being evaluated, as it occurred in the original query.
     */
    PlanNode mPath;
    /**
     * The optimized path over the current active graph.
     */
    PlanNode mOptimizedPath;
    /**
     * The node whose path is being optimized, checked when deciding whether the optimized path can be reused.
     */
    private long mOptimizingStart;
    /**
     * The collected variable bindings that occurred in mPath.
     */
    PlanVarInfo mVarInfo;
    /**
     * The current set of extracted paths ready to be turned into solutions.
     */
    CloseableIterator<Solution[]> mFoundPaths = CloseableIterator.empty();
    /**
     * The maximum length of paths; {@link Integer#MAX_VALUE} if the path node gives no limit.
     */
    final int mMaxLength;
    /**
     * The search to be used to traverse the paths.
     */
    S mSearch;
    /**
     * Current query solution.
     */
    Solution mSolution;
    /**
     * The serialization context key, if the ?path variable is to be lazily deserialized.
     */
    final int mPathSerializationCxtKey;

    /**
     * Create a new operator evaluating the given path.
     */
    AbstractPathOp(ExecutionContext theExecCxt,
                   PathPlanNode thePathNode,
                   PlanVarInfo theVarInfo,
                   StartNodeIterator thePathStartNodes,
                   PathEndPredicate thePathEndPredicate,
                   QueryDataset theQueryDataset,
                   PathInfoMap.PathInfoMapFactory thePathInfoFactory,
                   Supplier<LongFIFOQueue> theQueueFactory) {
        // Output is ordered by the start variable; computeSkipTo depends on this order to skip
        // start nodes rather than re-scan them.
        super(theExecCxt, SortType.by(thePathNode.getPathStart().getVariable()));
        mPath = thePathNode.getPath();
        mVarInfo = theVarInfo;
        mPathVar = thePathNode.getPathVariable().getName();
        mStartVar = thePathNode.getPathStart().getVariable();
        mEndVar = thePathNode.getPathEnd().getVariable();
        mOnlyShortest = thePathNode.isShortest();
        mReversed = thePathNode.isReversed();
        mPathStarts = thePathStartNodes;
        mEndPredicate = thePathEndPredicate;
        // A negative max length means no limit, e.g. -1 becomes Integer.MAX_VALUE, so depth checks
        // never need a special case.
        mMaxLength = thePathNode.getMaxLength() < 0 ? Integer.MAX_VALUE : thePathNode.getMaxLength();
        mCyclic = thePathNode.isCyclic();
        mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);
        // Solutions of this operator bind only the path, start and end variables.
        mSolution = theExecCxt.getSolutionFactory()
                .variables(ImmutableSet.of(mPathVar, mStartVar, mEndVar))
                .newSolution();
        // The serialization context is registered only for lazy solutions; -1 marks that no
        // context exists, and storePath passes the key only to lazily built literals.
        mPathSerializationCxtKey = mSolution instanceof LazySolution
                                   ? createPathSerializationContext(thePathNode, theExecCxt)
                                   : -1;
        mPathInfoMapFactory = thePathInfoFactory;
        mQueueFactory = theQueueFactory;
        if (LOGGER.isTraceEnabled()) {
            trace(mPath, "Original path expression");
        }
    }

    /**
     * Register a new path serialization context for the current path,
     * which is required for creating path values lazily.
     *
     * @param pathNode node to get start/end/path variables from
     * @param execCxt  operator evaluation context to get var->value mappings from
     * @return the new context's ID under which it was registered
     */
    private int createPathSerializationContext(PathPlanNode pathNode, ExecutionContext execCxt) {
        QueryMappingDictionary mappings = (QueryMappingDictionary) execCxt.getMappings();
        boolean reversed = pathNode.isReversed();
        // In a reversed traversal the search runs from the end variable, so the context gets the
        // path end as its first variable and the path start as its second.
        PathSerializationContext cxt = new PathSerializationContext(
                reversed ? pathNode.getPathEnd().getVariable() : pathNode.getPathStart().getVariable(),
                reversed ? pathNode.getPathStart().getVariable() : pathNode.getPathEnd().getVariable(),
                execCxt.getSolutionFactory().variables(pathNode.getPath().getAllVars()));
        return mappings.registerPathSerializationContext(cxt);
    }

    /**
     * Adds the provided {@code path} to the ?path variable in the given {@code solution} and
     * returns it.
     * <p>
     * If the given {@code solution} is a lazy solution, the path will be set lazily.
     *
     * @param solution the solution to add the path binding
     * @param path     vector of path edges
     * @return {@code solution} including a value for the ?path variable
     */
    Solution storePath(Solution solution, Solution[] path) {
        // A lazy solution is updated in place with a path literal. Any other solution is wrapped
        // in a new PathSolution, so callers must use the returned object.
        if (solution instanceof LazySolution) {
            solution.setValue(mPathVar,
                              new PathLiteral(path, mStartVar, mEndVar, mPathSerializationCxtKey),
                              mExecutionContext.getMappings());
            return solution;
        }
        else {
            return new PathSolution(solution, mPathVar, mStartVar, mEndVar, path);
        }
    }

    private OptimizationPipeline.OptimizationPipelineBuilder createPipelineBuilder() {
        PlanProfile viaProfile = PlanProfileChecker.getPlanProfile(mPath, mExecutionContext.getConnection());
        // Simple plans get the minimal pipeline and skip the filter scan below.
        if (viaProfile == PlanProfile.SIMPLE) {
            return OptimizationPipeline._minimal();
        }
        else {
            // Check if the path start appears in a filter in the path expression:
            MutableBoolean startInFilter = new MutableBoolean(false);
            // Stops visiting as soon as the start variable is found in a join constraint or a
            // filter.
            mPath.accept(new CancellablePlanNodeVisitor() {
                @Override
                public void visitJoin(JoinPlanNode theNode) {
                    if (theNode.getConstraint() != null) {
                        doesStartAppearIn(theNode.getConstraint(), startInFilter);
                    }
                    if (startInFilter.isTrue()) {
                        cancel();
                    }
                    super.visitJoin(theNode);
                }

                @Override
                public void visit(FilterPlanNode theNode) {
                    doesStartAppearIn(theNode.getConstraint(), startInFilter);
                    if (startInFilter.isTrue()) {
                        cancel();
                    }
                    super.visit(theNode);
                }
            });
            PlanProfile profile = viaProfile;
            // If that is the case, we can't optimize it away:
            Set<String> disabled = startInFilter.isTrue()
                                   ? ImmutableSet.of(CONSTANT_OPTIMIZER_NAME, VALUES_REWRITER_NAME)
                                   : Collections.singleton(VALUES_REWRITER_NAME);
            return OptimizationPipeline.forProfile(
                    theOptimizer -> profile.isOptimizerEnabled(theOptimizer) && !disabled.contains(theOptimizer));
        }
    }

    private void doesStartAppearIn(Expression theExpr, MutableBoolean theResult) {
        theExpr.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable theVar) {
                // Once set, the result stays true; later variables cannot clear it.
                theResult.setValue(theResult.isTrue() || theVar.getName() == mStartVar);
            }
        });
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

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
        closeSearch();
        mEndPredicate.close();
        mPathStarts.close();
        mFoundPaths.close();
        super.close();
    }

    @Override
    protected void performReset() {
        // Resets to the first start node. The found paths are replaced with an empty iterator so a
        // later close does not act on the closed one.
        closeSearch();
        mPathStarts.reset();
        mFoundPaths.close();
        mFoundPaths = CloseableIterator.empty();
    }

    @Override
    protected final Solution computeNext() {
        Solution pathSolution = computeNextInternal();
        // A reversed path is traversed from the end, so it is flipped back into query order. A
        // null means the operator is exhausted and is passed through unchanged.
        if (mReversed && pathSolution != null) {
            return reverse(pathSolution);
        }
        else {
            return pathSolution;
        }
    }

    /**
     * Reverse the path stored in the given {@code solution}.
     *
     * @param solution result of {@link #computeNext()}
     * @return {@code solution} with reversed path
     */
    private Solution reverse(Solution solution) {
        // Anything that is not a PathSolution was filled by storePath as a lazy solution, so its
        // path variable holds a PathLiteral.
        if (solution instanceof PathSolution) {
            ((PathSolution) solution).reverse();
        }
        else {
            ((PathLiteral) solution.getValue(mPathVar, mExecutionContext.getMappings()).value()).reverse();
        }

        return solution;
    }

    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        long aTarget = theSolution.get(mStartVar);

        // We've already advanced past that element, so conservatively return
        // the next solution
        if (mCurrentStart >= aTarget) {
            return computeNext();
        }

        long aSkipped = mPathStarts.skipTo(aTarget);

        // Long.MIN_VALUE means no start node is at or after the target.
        if (aSkipped != Long.MIN_VALUE) {
            nextStart(aSkipped);
            return computeNext();
        }
        else {
            return endOfData();
        }
    }

    /**
     * Move the iterator to the next matching solution, if there are no more solutions for the
     * current start.
     *
     * @return a path solution or null, if the search is finished.
     */
    abstract Solution computeNextInternal();

    /**
     * Finishes the computation of results for the current start node and takes the provided next node as start for the next search.
     *
     * @param start the new start node to search for paths from
     */
    abstract void nextStart(long start);

    private void trace(PlanNode theNode, String theCaption) {
        LOGGER.trace("{}:\n{}", theCaption, render(theNode));
    }

    private void debug(PlanNode theNode, String theCaption) {
        LOGGER.debug("{}:\n{}", theCaption, render(theNode));
    }

    private String render(PlanNode theNode) {
        return new ExplainRenderer().render(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo));
    }

    /**
     * Transform the path of this operator into one that uses the given value as start node
     * instead of the current start node variable and reoptimize it, if no optimization for
     * further evaluations of this operator have been done.
     *
     * @return the (possibly optimized) path for the given {@code start}
     */
    private PlanNode optimizePathIfNecessary(long thePreviousStart, long theCurrentStart) {
        PlanNode result;
        // The cached path is set only when optimize judges the plan reusable. Otherwise it stays
        // null, and every node is optimized from scratch.
        if (mOptimizedPath == null) {
            result = optimize(theCurrentStart, theResult -> mOptimizedPath = theResult);
        }
        else {
            result = reuse(thePreviousStart, theCurrentStart);
        }
        return result;
    }

    /**
     * Reuses the cached optimized path, replacing the previous start constant with the current one.
     *
     * @param thePreviousStart the start node the cached path was used with before
     * @param theCurrentStart  the start node to use now
     * @return the optimized path for {@code theCurrentStart}
     */
    PlanNode reuse(long thePreviousStart, long theCurrentStart) {
        // Swaps the previous start constant in the cached plan for the current one, with no new
        // optimization.
        PlanNode result = TransformingPlanNodeVisitor.transform(
                mOptimizedPath,
                new RecursiveOperators.PathConstantReplacer(
                        thePreviousStart, theCurrentStart, mExecutionContext.getMappings()));
        if (LOGGER.isTraceEnabled()) {
            trace(result, "Reused plan");
        }
        return result;
    }

    /**
     * Optimizes the current path expression with the given start value
     *
     * @return the optimize path expression with the current (i.e. at-call) start value instead of our start variable
     */
    private PlanNode optimize(long theCurrentStart, Consumer<PlanNode> theResultConsumer) {
        /* Method: create an unoptimized plan in which the start variable is bound to the start constant and
         * other occurrences of the start value are replaced by an auxiliary constant.
         * After optimization, the start constant is replaced by a marker constant and the auxiliary
         * constant by the start constant again.
         */
        Constant auxConstant = Expressions.constant(Values.literal(Integer.MAX_VALUE), theCurrentStart);
        // Binds the start variable to the start's constant. Other occurrences of the same value
        // get the auxiliary constant, so the two can be told apart after optimizing.
        Value start = mExecutionContext.getMappings().getValue(theCurrentStart);
        PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create()
                .var(mStartVar, Expressions.constant(start, theCurrentStart))
                .constant(start, auxConstant);
        // Scopes are collapsed before the variables are replaced.
        PlanNode templateNode = replacer.replace(ScopeCollapse.collapseLogical(mPath));

        // Step 1: create an unoptimized plan for use in optimization
        Plan unoptimizedPlan = Plan.create(templateNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);

        // Step 2: initialize the optimizer with a new context
        OptimizationContext context = OptimizationContext.create(mExecutionContext.copyFor(unoptimizedPlan));
        OptimizationPipeline.OptimizationPipelineBuilder builder = createPipelineBuilder();
        // The connection may adjust the builder before the pipeline is built.
        mExecutionContext.getConnection().optimize(builder);
        OptimizationPipeline pipeline = builder.build();

        // Step 3: optimize!
        OptimizationResult optimizationResult = pipeline.execute(unoptimizedPlan, context);

        // Step 4: update the current reusable path information to match the new optimized representation
        PlanNode result = optimizationResult.getPlanNode();

        // Mark the start constant and put the start value back in for the auxiliary constant
        result = PlanNodeVarReplacer.create()
                .term(Expressions.constant(start, theCurrentStart), new MarkerConstant(mStartVar, theCurrentStart, mExecutionContext.getMappings()))
                .term(auxConstant, Expressions.constant(start, theCurrentStart))
                .replace(result);

        // Later plans for this path are built with the var info of the optimized plan.
        mVarInfo = optimizationResult.getVarInfo();
        boolean reasoning = mExecutionContext.getConnection().isReasoningEnabled();
        mOptimizingStart = theCurrentStart;
        ReuseDecisionFunction reuseDecisionFunction = combineReuseDecisions(reasoning, optimizationResult.getReuseFunction());
        // Only a plan judged Reused is cached; otherwise the result serves this call only.
        boolean reusable = reuseDecisionFunction.decide(new PlanCacheContext(unoptimizedPlan, context), optimizationResult.getPlan()) == ReuseDecision.Reused;
        if (reusable) {
            theResultConsumer.accept(result);
        }
        if (LOGGER.isDebugEnabled()) {
            debug(result, "Optimized path (" + (reusable ? "" : "not ") + "reusable)");
        }

        return result;
    }

    /**
     * With reasoning, additionally prevents reuse of paths containing scans whose predicate is the current
     * start node, or type scans whose object is the current start node.
     *
     * @param theReasoning whether the connection has reasoning enabled
     * @param theStandard  the reuse decision function to extend
     * @return a new reuse decision function
     */
    private ReuseDecisionFunction combineReuseDecisions(boolean theReasoning, ReuseDecisionFunction theStandard) {
        if (theReasoning) {
            ReuseDecisionFunction aReasoningFunction = (theUnoptimized, theOptimized) -> {
                MutableObject<ReuseDecision> result = new MutableObject<>(ReuseDecision.Reused);
                theUnoptimized.getPlan().getNode().accept(new CancellablePlanNodeVisitor() {
                    @Override
                    public void visit(ScanNode theScan) {
                        QueryTerm aPredicate = theScan.getPredicate();
                        // With reasoning, a scan whose predicate is the start node, or an rdf:type
                        // scan whose object is the start node, depends on that value. Replacing
                        // the constant would not give an equivalent plan, so reuse is refused.
                        if (aPredicate.getIndex() == mOptimizingStart ||
                                aPredicate.isConstant() && theScan.getObject().getIndex() == mOptimizingStart &&
                                        aPredicate.getIndex() == mExecutionContext.getMappings().getID(RDF.TYPE)) {
                            result.setValue(ReuseDecision.ReplaceNotReused);
                            cancel();
                        }
                    }
                });
                return result.getValue();
            };
            return ReuseDecisionFunctions.combine(theStandard, aReasoningFunction);
        }
        else {
            return theStandard;
        }
    }


    /**
     * Return a function {@code nodeId->neighbors} that produces a complete iterator over the neighbors of a given node.
     *
     * @return node ID -> solutions
     */
    LongFunction<CloseableIterator<Solution>> getNeighbors() {
        return this::getNeighborsForNode;
    }

    /**
     * Get the neighboring nodes of a given {@code node} for the path produced by {@link #optimizePathIfNecessary(long, long)}.
     *
     * @return path edges for {@code node}
     */
    CloseableIterator<Solution> getNeighborsForNode(long node) {
        // The path is evaluated with its start bound to the given node, which yields the outgoing
        // edges of that node.
        return translate(optimizePathIfNecessary(mCurrentStart, node));
    }

    /**
     * Creates a plan from the given {@code theNode}, translates it using the outer operator's dataset
     * and returns an iterator over its contents.
     *
     * @param theNode the plan node to build the operator from
     * @return iterator over the solutions of {@code theNode}
     */
    private CloseableIterator<Solution> translate(PlanNode theNode) {
        Plan plan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);
        return mExecutionContext.translate(plan);
    }

    /**
     * Construct all possible paths which end at the end node of {@code lastEdge}.
     *
     * @param lastEdge incoming edge of the node to construct paths for
     */
    Iterator<Solution[]> constructPaths(Solution lastEdge) throws DrasatorException {
        long start = lastEdge.get(mStartVar);
        long end = lastEdge.get(mEndVar);
        LOGGER.trace("Constructing paths for {} -> {}, start node: {}", start, end, mCurrentStart);
        // construct trivial one edge path
        if (start == mCurrentStart) {
            return Iterators.singletonIterator(new Solution[]{ lastEdge });
        }
        else {
            // Shortest-path mode returns only minimal paths. Otherwise all paths up to the max
            // length are enumerated.
            return mOnlyShortest
                   ? new ShortestPathsIterator(end, this.mStartVar, mSearch, lastEdge)
                   : new AllPathsIterator(end, mCurrentStart, this.mStartVar, mSearch, lastEdge, mMaxLength);
        }
    }

}
