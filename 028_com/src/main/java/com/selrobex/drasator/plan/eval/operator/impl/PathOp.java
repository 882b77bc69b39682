/*
 * Evaluates a property-path pattern as an operator that emits one solution per found path, binding
 * a start variable, an end variable and a path variable whose value is a registered path literal.
 * computeNext drives a small state machine: nextStart takes the next start node and builds a path
 * search, nextEnd asks that search for end edges, and nextPath turns the lazily built paths into
 * solutions. For each node the search expands, the path plan is rewritten for that node, optimized
 * or reused, and translated into an operator that yields the neighbours. When all paths are
 * enumerated, paths that pass through nodes already seen as intermediate are extended by a nested
 * PathOp started at that node, producing compound paths.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.ResettableLongIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.PathOperator;
import com.selrobex.drasator.plan.eval.operator.ReversedPathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.paths.StartNodeIterator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.selrobex.drasator.plan.eval.operator.Operator} for evaluating
 * property paths.
 */
final class PathOp extends AbstractOperator implements PathOperator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PathOp.class);
    /**
     * Used to create a fresh path info map when initSearch receives none; nested operators share
     * their parent's map instead.
     */
    private final PathInfoMap.PathInfoMapFactory mPathInfoMapFactory;

    /**
     * The states run in this order: NextStart goes to NextEnd once a search exists, NextEnd goes
     * to NextPath when end edges exist, NextPath returns to NextEnd when its paths are used up,
     * and NextEnd returns to NextStart when no end edges remain.
     */
    private enum State {
        /**
         * Find next start node. {@link #nextStart()}
         */
        NextStart,
        /**
         * Produce next path for current state. {@link #nextPath()}
         */
        NextPath,
        /**
         * Find the next path end for the current start point. {@link #nextEnd()}
         */
        NextEnd,
        /**
         * Terminal state. Return EOD if this is reached. {@link #endOfData()}
         */
        End
    }

    private State mState = State.NextStart;
    private final ResettableLongIterator mPathStarts;
    /**
     * Current start index. Initially uninitialized.
     */
    private long mCurrentStart = -3L;
    /**
     * If a path has a constant end a term reference is needed (and not an id)
     * since we need to compare the found ends with it. In order to find variables
     * bound to terms we need term references whenever we have a variable end.
     */
    private QueryTerm mPathEnd;
    /**
     * Integer variable ids from Variable.getName(), so the == tests in doesStartAppearIn and
     * isCyclic compare ids, not strings.
     */
    private int mPathVar;
    private int mStartVar;
    private int mEndVar;
    /**
     * Selects ShortestPathsIterator over AllPathsIterator, and when true leaves mIntermediateNodes
     * null, which disables compound paths and intermediate end tests.
     */
    private final boolean mOnlyShortest;
    private CachedActiveGraph mCachedActiveGraph;
    /**
     * mOptimizedPath is set only when the optimizer judges its plan reusable; after that, each new
     * node rewrites it through reuse instead of running the optimizer again.
     */
    private PlanNode mPath, mOptimizedPath;
    /**
     * Variable info from the most recent optimize call, needed by translate to build the neighbour
     * plan.
     */
    private PlanVarInfo mVarInfo;
    /**
     * Starts empty so that the first nextPath call falls through to NextEnd.
     */
    private Iterator<Solution[]> mFoundPaths = Collections.emptyIterator();
    private final int mMaxLength;
    private AbstractPathSearch mSearch;
    /**
     * One solution instance is filled and returned for every result, so each call to nextPath
     * overwrites the values of the previously returned solution.
     */
    private Solution mSolution;
    private final boolean mReverse;
    /**
     * Null when only shortest paths are wanted; otherwise holds the nodes that appeared at
     * non-final positions of emitted paths for the current start, and is cleared by initSearch.
     */
    private LongSet mIntermediateNodes;

    /**
     * Create search operator
     */
    PathOp(final ExecutionContext theExecCxt,
            final PlanNode thePath,
            final Variable thePathVar,
            final Variable thePathStartVar,
            final Variable thePathEndVar,
            final boolean theOnlyShortest,
            final StartNodeIterator thePathStartNodes,
            final QueryTerm thePathEnd,
            final int theLengthLimit,
            final QueryDataset theQueryDataset,
            final boolean theReverse,
            final PathInfoMap.PathInfoMapFactory thePathInfoFactory) {
        // Paths come out in search order, so no sort order is promised.
        super(theExecCxt, SortType.UNSORTED);
        mPath = thePath;
        mPathVar = thePathVar.getName();
        mStartVar = thePathStartVar.getName();
        mEndVar = thePathEndVar.getName();
        mPathStarts = thePathStartNodes;
        mPathEnd = thePathEnd;
        // A limit of 0 or -1 becomes Integer.MAX_VALUE, meaning unbounded; a limit of 5 stays 5
        // and caps path length in edges.
        mMaxLength = theLengthLimit <= 0 ? Integer.MAX_VALUE : theLengthLimit;
        mOnlyShortest = theOnlyShortest;
        mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);
        // The solution holds exactly the path, start and end variables, matching getVars.
        mSolution = theExecCxt.getSolutionFactory().variables(ImmutableSet.of(mPathVar, mStartVar, mEndVar)).newSolution();
        mReverse = theReverse;
        mPathInfoMapFactory = thePathInfoFactory;
        if (!mOnlyShortest) {
            mIntermediateNodes = new LongScatterSet(32);
        }


        // The guard matters because trace builds and renders a whole plan.
        if (LOGGER.isTraceEnabled()) {
            trace(mPath, "Original path expression");
        }
    }

    /**
     * A SIMPLE profile gets the minimal pipeline; otherwise the default pipeline is used, minus
     * the ConstantOptimize pre-optimization pass when the start variable occurs in a join
     * constraint or filter, because optimize binds that variable to a marker constant.
     */
    private OptimizationPipeline.OptimizationPipelineBuilder createPipelineBuilder() {
        if (PlanProfileChecker.getProfile(mPath) == PlanProfile.SIMPLE) {
            return OptimizationPipeline._minimal();
        }
        final OptimizationPipeline.OptimizationPipelineBuilder aPipelineBuilder = OptimizationPipeline._default();
        final MutableBoolean aStartInFilter = new MutableBoolean(false);
        // if we have a filter referencing the start node as a variable we have to disable constant optimize pass
        mPath.accept(new CancellablePlanNodeVisitor() {

            @Override
            public void visitJoin(JoinPlanNode theNode) {
                // A join may have no constraint, so null is checked before the expression is
                // visited.
                if (theNode.getConstraint() != null) {
                    doesStartAppearIn(theNode.getConstraint(), aStartInFilter);
                }
                // Once the flag is set, cancel stops further traversal because the answer cannot
                // change.
                if (aStartInFilter.isTrue()) {
                    cancel();
                }
                super.visitJoin(theNode);
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                doesStartAppearIn(theNode.getConstraint(), aStartInFilter);
                if (aStartInFilter.isTrue()) {
                    cancel();
                }
                super.visit(theNode);
            }
        });
        if (aStartInFilter.isTrue()) {
            aPipelineBuilder.builderForStage(OptimizationPipeline.Stage.PreOptimization).remove("ConstantOptimize");
        }
        return aPipelineBuilder;
    }

    /**
     * Sets theResult to true if any variable in the expression has the start variable's id; the OR
     * keeps an earlier true from being reset by later variables.
     */
    private void doesStartAppearIn(Expression theExpr, final MutableBoolean theResult) {
        theExpr.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable theVar) {
                theResult.setValue(theResult.isTrue() || theVar.getName() == mStartVar);
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @param theVisitor visitor to accept
     */
    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanNode getPath() {
        return mPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getVars() {
        return ImmutableSet.of(mPathVar, mStartVar, mEndVar);
    }

    /**
     * Can be called repeatedly; nulling the field makes a second call do nothing.
     */
    private void closeSearch() {
        if (mSearch != null) {
            mSearch.close();
            mSearch = null;
        }
    }

    @Override
    public void close() throws OperatorException {
        closeSearch();
        super.close();
    }

    /**
     * {@inheritDoc}
     */
    protected void performReset() {
        // mCurrentStart keeps its old value, so the first nextStart after a reset passes it to
        // reuse as the previous start.
        closeSearch();
        mState = State.NextStart;
        mPathStarts.reset();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Cancellation is checked once per emitted solution, not on each state transition.
        checkCanceled();
        Solution aNext;
        // Only nextPath returns a solution; every other state only changes mState, so the loop
        // continues until a path is produced or End is reached.
        do {
            aNext = null;
            switch (mState) {
                case NextStart:
                    nextStart();
                    break;
                case NextPath:
                    aNext = nextPath();
                    break;
                case NextEnd:
                    nextEnd();
                    break;
                case End:
                    return endOfData();
                default:
                    break;
            }
        } while (aNext == null);

        return aNext;
    }

    /**
     * Create a new instance of the path operation which traverses all paths
     * from theStart up to the max path length.
     */
    private Iterator<Solution[]> pathsFrom(long theStart) {
        // The nested operator enumerates all paths from theStart. For a cyclic pattern its end is
        // the outer current start as a constant, so compound paths close back at the original
        // start; otherwise it keeps the outer end.
        PathOp newOp = new PathOp(getExecutionContext(), mPath, Expressions.variable(mPathVar), Expressions.variable(mStartVar), Expressions.variable(mEndVar),
                false, StartNodeIterator.singleton(theStart, -3L), isCyclic()
                ? Expressions.constant(mCurrentStart, mExecutionContext.getMappings())
                : mPathEnd, mMaxLength, mCachedActiveGraph.getQueryDataset(),
                mReverse, mPathInfoMapFactory);
        // Set directly because nextStart never runs on the nested operator.
        newOp.mCurrentStart = theStart;
        if (mOptimizedPath != null) {
            // Rewrites the outer reusable plan from the outer start constant to theStart, so the
            // nested operator skips optimization.
            newOp.mOptimizedPath = reuse(mCurrentStart, theStart);
        }
        // The nested search shares the outer path info map rather than getting a new one from the
        // factory.
        newOp.initSearch(mSearch.getPathInfoMap());
        Iterator<Solution> endEdges = newOp.mSearch.getEndEdges();
        return newOp.constructPaths(endEdges);
    }

    private boolean isCyclic() {
        // Cyclic means the end term is the start variable itself, so paths must return to their
        // start node.
        return mPathEnd != null && mPathEnd.getName() == mStartVar;
    }

    private void nextEnd() {
        Iterator<Solution> endEdges = mSearch.getEndEdges();
        if (endEdges.hasNext()) {
            //construct paths from current start to current end
            mFoundPaths = constructPaths(endEdges);
            // NextPath then drains mFoundPaths and comes back here, where the search is asked
            // again for end edges.
            mState = State.NextPath;
        } else {
            mFoundPaths = Collections.emptyIterator();
            mState = State.NextStart;
        }
    }

    private Solution nextPath() {
        Solution aNext;
        if (mFoundPaths.hasNext()) {
            Solution[] path = mFoundPaths.next();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("path: {}", Arrays.toString(path));
            }
            mSolution.set(mStartVar, path[0].get(mStartVar));
            // A variable end binds its own variable, otherwise mEndVar; the value is the end of
            // the last edge, while the start comes from the first edge.
            mSolution.set(mPathEnd != null && mPathEnd.isVariable() ? mPathEnd.getName() : mEndVar,
                    path[path.length - 1].get(mEndVar));
            // The path literal is added to the mappings and its returned id becomes the path
            // variable's value; reversed searches wrap the edges in ReversedPathLiteral.
            mSolution.set(mPathVar,
                    getMappings().add(mReverse ? new ReversedPathLiteral(path) : new PathLiteral(path)));
            //only needed if we are enumerating all paths
            if (mIntermediateNodes != null) {
                // Stores the end of every edge except the last; for edges a->b, b->c, c->d this
                // adds b and c.
                for (int i = 0; i < path.length - 1; i++) {
                    mIntermediateNodes.add(path[i].get(mEndVar));
                }
            }
            aNext = mSolution;
            return aNext;
        } else {
            mState = State.NextEnd;
            // Returning null makes computeNext loop into nextEnd.
            return null;
        }
    }

    private void nextStart() {
        if (mPathStarts.hasNext()) {
            // The previous start is kept because reuse replaces that constant in the stored
            // optimized plan with the new start.
            long aPreviousStart = mCurrentStart;
            mCurrentStart = mPathStarts.next();
            mState = State.NextEnd;
            if (mOptimizedPath != null) {
                mOptimizedPath = reuse(aPreviousStart, mCurrentStart);
            }
            // The old search is closed before initSearch replaces it, which also clears the
            // intermediate node set.
            closeSearch();
            initSearch(null);
        } else {
            mState = State.End;
        }

    }

    private void trace(PlanNode theNode, final String theCaption) {
        LOGGER.trace("{}:\n{}", theCaption, new ExplainRenderer().render(Plan.create(theNode, mCachedActiveGraph.getQueryDataset())));
    }

    /**
     * While no reusable plan is stored, every call runs the full optimizer; once optimize hands a
     * reusable plan to the consumer, later calls only rewrite constants through reuse.
     */
    private PlanNode optimizePathIfNecessary(long thePreviousStart, long theCurrentStart) {
        PlanNode aResult;
        if (mOptimizedPath == null) {
            aResult = optimize(theCurrentStart, new Consumer<PlanNode>() {
                @Override
                public void accept(PlanNode theResult) {
                    mOptimizedPath = theResult;
                }
            });
        } else {
            aResult = reuse(thePreviousStart, theCurrentStart);
        }
        return aResult;
    }

    private PlanNode reuse(long thePreviousStart, long theCurrentStart) {
        // PathConstantReplacer substitutes constant thePreviousStart with theCurrentStart in the
        // stored plan; the stored plan itself stays unchanged for later calls.
        final PlanNode aResult = TransformingPlanNodeVisitor.transform(mOptimizedPath,
                new RecursiveOperators.PathConstantReplacer(thePreviousStart, theCurrentStart, mExecutionContext.getMappings()));
        if (LOGGER.isTraceEnabled()) {
            trace(aResult, "Reused plan");
        }
        return aResult;
    }

    private PlanNode optimize(long theCurrentStart, Consumer<PlanNode> theResultConsumer) {
        // Binding the start variable to a marker constant for the node lets the optimizer treat
        // the start as a constant while still letting PathConstantReplacer find and replace it
        // later.
        final PlanNodeVarReplacer aReplacer =
                PlanNodeVarReplacer.create().var(mStartVar,
                        new RecursiveOperators.PathConstantReplacer.MarkerConstant(theCurrentStart,
                                mExecutionContext.getMappings()));
        final PlanNode aTemplateNode = aReplacer.replace(mPath);
        Plan aUnoptimizedPlan = Plan.create(aTemplateNode, mCachedActiveGraph.getQueryDataset());
        OptimizationContext aContext = OptimizationContext.create(mExecutionContext.getReader(),
                aUnoptimizedPlan.getVarInfo(), mCachedActiveGraph);
        final OptimizationPipeline.OptimizationPipelineBuilder aBuilder = createPipelineBuilder();
        // The connection may adjust the pipeline builder before it is built.
        mExecutionContext.getConnection().optimize(aBuilder);
        OptimizationResult aOptimizationResult =
                aBuilder.build().execute(aUnoptimizedPlan, aContext);

        PlanNode aResult = aOptimizationResult.getPlanNode();
        // Updated on every optimize, including non-reusable ones, so translate always sees the
        // info for the latest optimized plan.
        mVarInfo = aOptimizationResult.getVarInfo();
        // Only a Reused decision lets the consumer store the plan; otherwise the next node is
        // optimized again.
        boolean aReusable = aOptimizationResult.getReuseFunction()
                .decide(aUnoptimizedPlan, aOptimizationResult.getPlan(), aContext) == ReuseDecision.Reused;
        if (aReusable) {
            theResultConsumer.accept(aResult);
        }

        if (LOGGER.isTraceEnabled()) {
            trace(aResult, "Optimized path (" + (aReusable ? "" : "not ") + "reusable)");
        }
        return aResult;
    }

    private void initSearch(PathInfoMap thePathInfos) {
        if (mIntermediateNodes != null) {
            mIntermediateNodes.clear();
        }
        // For each node the search expands, the plan is optimized or reused for that node and
        // translated into an operator whose solutions are the outgoing edges.
        LongFunction<SolutionIterator<?>> getNeighbors = theNode -> translate(optimizePathIfNecessary(mCurrentStart, theNode));
        if (isConstantEnd()) {
            // The search stops at the constant end and, when all paths are enumerated, at nodes
            // already seen as intermediate; with end index 7 and intermediate set {4}, nodes 7 and
            // 4 both pass.
            LongPredicate endTest = node -> node == mPathEnd.getIndex() || (mIntermediateNodes != null && mIntermediateNodes.contains(node));
            // A non-null map comes from pathsFrom and is shared with the outer search; otherwise
            // the factory supplies a new one.
            if (thePathInfos != null) {
                mSearch = new FixedEndPathSearch(mCurrentStart, mPathEnd.getIndex(), endTest, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, thePathInfos);
            } else {
                mSearch = new FixedEndPathSearch(mCurrentStart, mPathEnd.getIndex(), endTest, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, mPathInfoMapFactory);
            }
        } else if (!isCyclic()) {
            if (thePathInfos != null) {
                // Without a fixed end, every reached node counts as an end.
                mSearch = new GeneralPathSearch(mCurrentStart, (node) -> true, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, thePathInfos);
            } else {
                mSearch = new GeneralPathSearch(mCurrentStart, (node) -> true, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, mPathInfoMapFactory);
            }
        } else {
            // With only shortest paths the set is null, so this test always fails and cycles are
            // found only through the search itself.
            LongPredicate endTest = node -> mIntermediateNodes != null && mIntermediateNodes.contains(node);
            if (thePathInfos != null) {
                mSearch = new SimpleCycleSearch(mCurrentStart, endTest, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, thePathInfos);
            } else {
                mSearch = new SimpleCycleSearch(mCurrentStart, endTest, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, mPathInfoMapFactory);
            }
        }
    }

    /**
     * @return true if the plan this operator represents has a a constant end point for its paths
     */
    private boolean isConstantEnd() {
        return mPathEnd != null && mPathEnd.isConstant();
    }

    /**
     * Lazily builds the paths that end in the given end edges, including compound paths.
     */
    private Iterator<Solution[]> constructPaths(final Iterator<Solution> theEndEdges) {
        // Draws from three sources in priority order: simple paths for the current end edge,
        // pending compound paths, then the next end edge, ending when all three are empty.
        return new AbstractIterator<Solution[]>() {

            Iterator<Solution[]> mPaths = Collections.emptyIterator();
            Iterator<Solution[]> mCompoundPaths = Collections.emptyIterator();

            @Override
            protected Solution[] computeNext() {
                while (true) {
                    if (mPaths.hasNext()) {
                        Solution[] path = mPaths.next();
                        // The end of the last edge is the node a compound path would continue
                        // from.
                        long last = path[path.length - 1].get(mEndVar);
                        boolean simplePathValid = mSearch.isValidPath(path);
                        // compute compound paths if the simple path is not valid
                        // or if its last node is an intermediate node
                        if (!simplePathValid || (mIntermediateNodes != null && mIntermediateNodes.contains(last))) {
                            // pathsFrom creates and searches a nested operator immediately, so
                            // each qualifying simple path costs a full nested search.
                            Iterator<Solution[]> pathsFromLast = pathsFrom(last);
                            mCompoundPaths = Iterators.concat(mCompoundPaths, Iterators.transform(pathsFromLast, p -> {
                                // A 2-edge path ending at b joined with a 3-edge path from b gives
                                // a 5-edge compound path, with the prefix edges first.
                                Solution[] compound = new Solution[p.length + path.length];
                                System.arraycopy(path, 0, compound, 0, path.length);
                                System.arraycopy(p, 0, compound, path.length, p.length);
                                if (LOGGER.isTraceEnabled()) {
                                    LOGGER.trace("Compound path: {}, mid point: {}", Arrays.toString(compound), last);
                                }
                                return compound;
                            }));
                        }
                        // An invalid simple path is dropped, but its compound extensions stay
                        // queued.
                        if (simplePathValid) {
                            return path;
                        }
                    } else if (mCompoundPaths.hasNext()) {
                        final Solution[] complex = mCompoundPaths.next();
                        // Compound length is counted in edges, so with a limit of 4 the 5-edge
                        // example above is skipped.
                        if (complex.length <= mMaxLength) {
                            return complex;
                        }
                    } else if (theEndEdges.hasNext()) {
                        final Solution edge = theEndEdges.next();
                        long start = edge.get(mStartVar);
                        long end = edge.get(mEndVar);
                        LOGGER.trace("Constructing paths for {} -> {}, start node: {}", start, end, mCurrentStart);
                        // An edge leaving the current start is already a complete one-edge path;
                        // any other edge is traced back to the start through the search.
                        if (start == mCurrentStart) {
                            mPaths = Iterators.singletonIterator(new Solution[]{edge});
                        } else {
                            mPaths = constructPaths(end, edge);
                        }
                    } else {
                        return endOfData();
                    }
                }
            }
        };
    }

    /**
     * Construct paths according to search behavior (only shortest or not)
     *
     * @return an Iterator over begin->end paths
     */
    private Iterator<Solution[]> constructPaths(final long end, final Solution lastEdge) throws DrasatorException {
        // The shortest-path iterator needs no length limit, while the all-paths iterator also gets
        // the current start and mMaxLength.
        return mOnlyShortest
               ? new ShortestPathsIterator(end, mStartVar, mSearch, lastEdge)
               : new AllPathsIterator(end, mCurrentStart, mStartVar, mSearch, lastEdge, mMaxLength);
    }

    protected Operator translate(PlanNode theNode) {
        // Relies on mVarInfo from an earlier optimize; getNeighbors always runs
        // optimizePathIfNecessary before translate, so that ordering is kept.
        Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);
        return mExecutionContext.translate(aPlan);
    }

    @Override
    public String toString() {
        return "PathOp";
    }


}
