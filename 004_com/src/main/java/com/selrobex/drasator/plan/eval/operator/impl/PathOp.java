package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.PathOperator;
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
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Path evaluation operator.
 * </p>
 */
final class PathOp extends AbstractOperator implements PathOperator {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PathOp.class);

	/**
	 * Path info map factory
	 */
	private final PathInfoMap.PathInfoMapFactory mPathInfoMapFactory;
	
	/**
	 * Frontier queue factory
	 */
	private final Supplier<LongFIFOQueue> mQueueFactory;

	/**
	 * States
	 */
	private enum State {
	
		/**
		 * NextStart begins a search from the next start node, NextEnd takes the end edges that
		 * search found, NextPath emits the paths built from them one by one, and End stops.
		 * NextPath goes back to NextEnd, and NextEnd goes back to NextStart once no end edges
		 * remain.
		 */
		NextStart, NextPath, NextEnd, End
	
	};
	
	/**
	 * State
	 */
	private State mState = State.NextStart;

	/**
	 * Start values iterator
	 */
	private final StartNodeIterator mPathStarts;

	/**
	 * Current start value
	 */
	private long mCurrentStart = -3L;

	/**
	 * Path variable
	 */
	private int mPathVar;

	/**
	 * Start variable
	 */
	private int mStartVar;

	/**
	 * End variable
	 */
	private int mEndVar;

	/**
	 * End node predicate
	 */
	private final PathEndPredicate mEndPredicate;

	/**
	 * Whether this operator closes the end node predicate on close
	 */
	private boolean mOwnsEndPredicate = true;

	/**
	 * Whether to find all paths or only the shortest one.
	 */
	private final boolean mOnlyShortest;

	/**
	 * Whether we're dealing with a cycle, going from X back to X.
	 */
	private final boolean mCyclic;

	/**
	 * Cached active graph to be passed to the optimizer
	 */
	private CachedActiveGraph mCachedActiveGraph;
	
	/**
	 * Original path
	 */
	private PlanNode mPath;
	
	/**
	 * Grounded optimized path, which can be reused if it does not contain start variable (<code>null</code> if some
	 * portions need reoptimization or not yet determined)
	 */
	private PlanNode mOptimizedPath;
	
	/**
	 * Variable type information from the optimized path
	 */
	private PlanVarInfo mVarInfo;
	
	/**
	 * Iterator over paths from one origin node to all possible nodes
	 */
	private CloseableIterator<Solution[]> mFoundPaths = CloseableIterator.empty();

	/**
	 * Max path length
	 */
	private final int mMaxLength;

	/**
	 * Unidirectional path search
	 */
	private AbstractPathSearch mSearch;
	
	/**
	 * Current solution
	 */
	private Solution mSolution;
	
	/**
	 * Internal nodes in the full path search
	 */
	private LongSet mIntermediateNodes;
	
	/**
	 * Constructor
	 */
	PathOp(final ExecutionContext theExecCxt,
	              final PlanNode thePath,
	              final Variable thePathVar,
	              final Variable thePathStartVar,
	              final Variable thePathEndVar,
	              final boolean theOnlyShortest,
	              final boolean theCyclic,
	              final StartNodeIterator thePathStartNodes,
	              final PathEndPredicate thePathEndPredicate,
	              final int theLengthLimit,
	              final QueryDataset theQueryDataset,
	              final PathInfoMap.PathInfoMapFactory thePathInfoFactory,
	              final Supplier<LongFIFOQueue> theQueueFactory) {
		// Solutions are declared sorted by the start variable, and computeSkipTo relies on that
		// order.
		super(theExecCxt, SortType.by(thePathStartVar.getName()));
		this.mPath = thePath;
		this.mPathVar = thePathVar.getName();
		this.mStartVar = thePathStartVar.getName();
		this.mEndVar = thePathEndVar.getName();
		this.mPathStarts = thePathStartNodes;
		this.mEndPredicate = thePathEndPredicate;
		// A negative limit means no length limit.
		this.mMaxLength = theLengthLimit < 0 ? Integer.MAX_VALUE : theLengthLimit;
		this.mOnlyShortest = theOnlyShortest;
		this.mCyclic = theCyclic;
		this.mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);
		this.mSolution = theExecCxt.getSolutionFactory().variables(ImmutableSet.of(mPathVar, mStartVar, mEndVar)).newSolution();
		this.mPathInfoMapFactory = thePathInfoFactory;
		this.mQueueFactory = theQueueFactory;
		// Intermediate nodes are tracked only for the all-paths search. In shortest mode the set
		// stays null, isIntermediateNode is always false, and no compound paths are built.
		if (!mOnlyShortest) {
			mIntermediateNodes = new LongScatterSet(32);
		}
		if (LOGGER.isTraceEnabled()) { 
			trace(this.mPath, "Original path expression");
		}
	}

	private OptimizationPipeline.OptimizationPipelineBuilder createPipelineBuilder() {
		// Simple plans use the minimal pipeline, so the constraint scan below is skipped.
		if (PlanProfileChecker.getProfile(mPath) == PlanProfile.SIMPLE) {
			return OptimizationPipeline._minimal();
		}
		OptimizationPipeline.OptimizationPipelineBuilder builder = OptimizationPipeline._default();
		MutableBoolean startInFilter = new MutableBoolean(false);
		mPath.accept(new CancellablePlanNodeVisitor() {

			@Override
			public void visitJoin(JoinPlanNode theNode) {
				if (theNode.getConstraint() != null) {
					doesStartAppearIn(theNode.getConstraint(), startInFilter);
				}
				if (startInFilter.isTrue()) {
					// Once the start variable is found, the rest of the plan does not need
					// visiting.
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
		// The start variable becomes a marker constant before optimization, and reuse later swaps
		// that constant. So when the start appears in a join or filter constraint,
		// ConstantOptimize is dropped from pre-optimization.
		if (startInFilter.isTrue()) {
			builder.builderForStage(OptimizationPipeline.Stage.PreOptimization).remove("ConstantOptimize");
		}
		return builder;
	}

	private void doesStartAppearIn(Expression theExpr, final MutableBoolean theResult) {
		theExpr.accept(new BaseExpressionVisitor() {

			@Override
			public void visit(Variable theVar) {
				// OR-ing keeps a true result from being reset by later variables.
				theResult.setValue(theResult.isTrue()
						|| theVar.getName() == mStartVar);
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

	/**
	 * Returns the path, start and end variables.
	 */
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
	    // The search is closed first, then the end predicate, start iterator and found paths.
	    closeSearch();
	    if (mOwnsEndPredicate) {
	        mEndPredicate.close();
	    }
		mPathStarts.close();
		mFoundPaths.close();
		super.close();
	}

	protected void performReset() {
	    closeSearch();
		// The start iterator is rewound and any partially read paths are discarded.
		mState = State.NextStart;
		mPathStarts.reset();
		mFoundPaths.close();
		mFoundPaths = CloseableIterator.empty();
	}

	@Override
	protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
		checkCanceled();
		long aTarget = theSolution.get(mStartVar);
		// The current start already reaches the target, so the operator continues from where it is
		// without skipping.
		if (mCurrentStart >= aTarget) {
			return computeNext();
		}
		long aSkipped = mPathStarts.skipTo(aTarget);
		// Long.MIN_VALUE means no start node at or after the target remains.
		if (aSkipped != Long.MIN_VALUE) {
			mFoundPaths.close();
			mFoundPaths = CloseableIterator.empty();
			nextStart(aSkipped);
			return computeNext();
		}
		else {
			return endOfData();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		Solution aNext;
		// States that yield no solution return null, so the loop keeps stepping until a solution
		// is produced or the state is End.
		do {
			aNext = null;
			switch (mState) {
			case NextStart: {
				nextStart();
				break;
			}
			case NextPath: {
				aNext = nextPath();
				break;
			}
			case NextEnd: {
				nextEnd();
				break;
			}
			case End: {
				return endOfData();
			}
			}
		}
		while (aNext == null);
		return aNext;
	}
	
	/**
	 * Build paths from the specified start node using a clone of the current operator with updated path length limit.
	 */
	private CloseableIterator<Solution[]> pathsFrom(long theStart, int theLength) {
		// The clone is never cyclic. A cyclic parent instead gives it an end predicate equal to
		// the parent's start, so the extension must close the loop back to that start.
		PathOp newOp = new PathOp(getExecutionContext(),
                mPath,
                Expressions.variable(mPathVar),
                Expressions.variable(mStartVar),
                Expressions.variable(mEndVar),
                mOnlyShortest,
                false,
                StartNodeIterator.singleton(theStart, -3L),
                mCyclic ? PathEndPredicate.equalTo(mCurrentStart) : mEndPredicate,
                theLength,
                mCachedActiveGraph.getQueryDataset(),
                mPathInfoMapFactory,
                mQueueFactory);
		// The clone's nextStart is never called, so its start must be set here before reuse and
		// initSearch read it.
		newOp.mCurrentStart = theStart;
		// A non-cyclic clone shares the parent's end predicate, which the parent closes.
		newOp.mOwnsEndPredicate = mCyclic;
		if (mOptimizedPath != null) {
			newOp.mOptimizedPath = reuse(mCurrentStart, theStart);
		}
		// Passing the parent's path info map makes the clone's search read-only, because
		// initSearch passes !aReadOnly as the last argument.
		newOp.initSearch(mSearch.getPathInfoMap());
		Iterator<Solution> endEdges = newOp.mSearch.getEndEdges();
		// Closing the returned iterator also closes the clone and its search.
		return newOp.constructPaths(endEdges, newOp::close);
	}

	private void nextEnd() {
		Iterator<Solution> endEdges = mSearch.getEndEdges();
		if (endEdges.hasNext()) {
			// This operator's search is closed in close(), so nothing extra runs here.
			mFoundPaths = constructPaths(endEdges, () -> {});
			mState = State.NextPath;
		} else {
			mFoundPaths = CloseableIterator.empty();
			mState = State.NextStart;
		}
	}

	private Solution nextPath() {
		if (mFoundPaths.hasNext()) {
			Solution[] path = mFoundPaths.next();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("path: {}", Arrays.toString(path));
			}
			// The start comes from the first edge and the end from the last edge. Path holds one
			// edge per element.
			mSolution.set(mStartVar, path[0].get(mStartVar));
			mSolution.set(mEndVar, path[path.length - 1].get(mEndVar));
			mSolution.set(mPathVar, getMappings().add(new PathLiteral(path)));
			
			// record all the intermediate nodes for the full path search
			if (mIntermediateNodes != null) {
				// Every end node except the last is internal. For a->b, b->c, c->d this records b
				// and c.
				for (int i = 0; i < (path.length - 1); i++) {
					mIntermediateNodes.add(path[i].get(mEndVar));
				}
			}
			return mSolution;
		}
		else {
			// Closed before NextEnd replaces the iterator with paths for the next end edges.
			mFoundPaths.close();
			mState = State.NextEnd;
			return null;
		}
	}

	private void nextStart() {
		if (mPathStarts.hasNext()) {
			nextStart(mPathStarts.next());
		}
		else {
			mState = State.End;
		}
	}

	private void nextStart(long theStart) {
		long aPreviousStart = mCurrentStart;
		mCurrentStart = theStart;
		mState = State.NextEnd;
		// The reusable plan is kept bound to the current start by swapping the previous start's
		// constant for the new one.
		if (mOptimizedPath != null) {
			mOptimizedPath = reuse(aPreviousStart, mCurrentStart);
		}
		initSearch(null);
	}

	private void trace(PlanNode theNode, String theCaption) {
		LOGGER.trace("{}:\n{}", theCaption, new ExplainRenderer().render(Plan.create(theNode, mCachedActiveGraph.getQueryDataset())));
	}
	
	/**
	 * Return optimized path for the specified start node, reusing the optimized plan if possible.
	 */
	private PlanNode optimizePathIfNecessary(long thePreviousStart, long theCurrentStart) {
		PlanNode aResult;
		if (mOptimizedPath == null) {
			// A plan is stored only when the optimizer decides it can be reused. Otherwise this
			// optimizes again for every node.
			aResult = optimize(theCurrentStart, theResult -> mOptimizedPath = theResult);
		} else {
			aResult = reuse(thePreviousStart, theCurrentStart);
		}
		return aResult;
	}
	
	/**
	 * Reuse the optimized path substituting the start constant with the specified value.
	 */
	private PlanNode reuse(long thePreviousStart, long theCurrentStart) {
		PlanNode aResult = TransformingPlanNodeVisitor.transform(mOptimizedPath, new RecursiveOperators.PathConstantReplacer(thePreviousStart, theCurrentStart, mExecutionContext.getMappings()));
		if (LOGGER.isTraceEnabled()) {
			trace(aResult, "Reused plan");
		}
		return aResult;
	}
	
	private PlanNode optimize(long theCurrentStart, Consumer<PlanNode> theResultConsumer) {
		PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create()
				.var(mStartVar, new RecursiveOperators.PathConstantReplacer.MarkerConstant(theCurrentStart, mExecutionContext.getMappings()));
		PlanNode aTemplateNode = aReplacer.replace(mPath);
		Plan aUnoptimizedPlan = Plan.create(aTemplateNode, mCachedActiveGraph.getQueryDataset());
		OptimizationContext aContext = OptimizationContext.create(mExecutionContext.getReader(), aUnoptimizedPlan.getVarInfo(), mCachedActiveGraph);
		OptimizationPipeline.OptimizationPipelineBuilder aBuilder = createPipelineBuilder();
		// The connection may adjust the pipeline before it is built.
		mExecutionContext.getConnection().optimize(aBuilder);
		OptimizationResult aOptimizationResult = aBuilder.build().execute(aUnoptimizedPlan, aContext);
		PlanNode aResult = aOptimizationResult.getPlanNode();
		// This var info is used by translate for every plan run afterwards.
		mVarInfo = aOptimizationResult.getVarInfo();
		// if reusable save the node
		boolean aReusable = aOptimizationResult.getReuseFunction().decide(aUnoptimizedPlan, aOptimizationResult.getPlan(), aContext) == ReuseDecision.Reused;
		// Only reusable plans are handed to the consumer.
		if (aReusable) {
			theResultConsumer.accept(aResult);
		}
		if (LOGGER.isTraceEnabled()) {
			trace(aResult, "Optimized path (" + (aReusable ? "" : "not ") + "reusable)");
		}
		return aResult;
	}
	
	/**
	 * Initialize path search.
	 * @param thePathInfos an existing path info map to use for the new search
	 * if <code>null</code> a new path info map is created
	 */
	private void initSearch(PathInfoMap thePathInfos) {
		// Intermediate nodes belong to one start. Clearing them keeps nodes from an earlier start
		// from triggering compound paths.
		if (mIntermediateNodes != null) {
			mIntermediateNodes.clear();
		}
		if (mSearch != null) {
			// reset the previous search so its path info map and queue can be reused
			mSearch.getPathInfoMap().reset();
			mSearch.getQueue().clear();
		}
		// The neighbors of a node come from running the path plan with the start bound to that
		// node.
		LongFunction<SolutionIterator<?>> getNeighbors = node -> translate(optimizePathIfNecessary(mCurrentStart, node));
		boolean aReadOnly = thePathInfos != null;
		PathInfoMap aExistingPathInfoMap = mSearch != null ? mSearch.getPathInfoMap() : null;
		// An existing map is handed back through a factory so the new search refills it instead of
		// allocating one.
		PathInfoMap.PathInfoMapFactory aFactory = aExistingPathInfoMap == null ? mPathInfoMapFactory : () -> aExistingPathInfoMap;
		PathInfoMap aPathInfos = thePathInfos != null ? thePathInfos : aFactory.get();
		LongFIFOQueue aQueue = mSearch != null ? mSearch.getQueue() : mQueueFactory.get();
		// A cyclic search must end back at its start. Otherwise a zero result from asConstant
		// selects the general search against the end predicate.
		long aEnd = mCyclic ? mCurrentStart : mEndPredicate.asConstant();
		if (aEnd != 0L) {
			mSearch = new FixedEndPathSearch(mCurrentStart, aEnd, this::isIntermediateNode, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, aPathInfos, aQueue, !aReadOnly);
		} else {
			mSearch = new GeneralPathSearch(mCurrentStart, mEndPredicate, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, aPathInfos, aQueue, !aReadOnly);
		}
	}
	
	/**
	 * Test whether this node is internal for the forward path search.
	 * 
	 * @param node node to test
	 * @return <code>true</code> if this node was visited in the forward path search
	 */
	private boolean isIntermediateNode(long node) {
		return mIntermediateNodes != null && mIntermediateNodes.contains(node);
	}
	
	/**
	 * Construct all the possible paths up to the specified length by attaching the forward paths to the end of the path 
	 * or construct backward paths to start of the path and attach the forward paths. The paths are constructed lazily
	 * so the search runs only when necessary. 
	 * 
	 * @param theEndEdges iterator over the last edges of the paths found by the search
	 * @param theOnClose code to execute on close
	 * @return closeable iterator over the resulting paths (possibly empty)
	 */
	private CloseableIterator<Solution[]> constructPaths(final Iterator<Solution> theEndEdges, final Runnable theOnClose) {
		return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {
			Iterator<Solution[]> mPaths = Collections.emptyIterator();
			CloseableIterator<Solution[]> mCompoundPaths = CloseableIterator.empty();

			@Override
			public void close() {
				theOnClose.run();
				mCompoundPaths.close();
			}

			@Override
			protected Solution[] computeNext() {
				while (!mCompoundPaths.hasNext()) {
					// An exhausted compound iterator is closed before it is replaced or the loop
					// ends.
					mCompoundPaths.close();
					if (mPaths.hasNext()) {
						Solution[] path = mPaths.next();
						long last = path[path.length - 1].get(mEndVar);
						boolean simplePathValid = mSearch.isValidPath(path);
						// When the path ends at a node the forward search passed through and
						// length budget remains, a new search from that node extends it. For
						// example, a limit of 5 and a 3-edge path leave 2 more edges. The simple
						// path is returned first if valid, and its extensions drain on later
						// calls.
						if (isIntermediateNode(last) && (mMaxLength - path.length) > 0) {
							mCompoundPaths = constructCompoundPaths(path);
						}
						if (simplePathValid) {
							return path;
						}
					} 
					else if (!theEndEdges.hasNext()) {
						return endOfData();
					}
					else {
						// Each end edge can expand into several paths, so the loop refills the
						// paths iterator from the next edge.
						mPaths = constructPaths(theEndEdges.next());
					}
				}
				return mCompoundPaths.next();
			}
		};
	}

	/**
	 * Extend the path switching to a new search for the remaining number of the forward edges allowed.
	 * 
	 * @param path the first portion of the path
	 * @return all the possible compound paths resulting from the extension of the specified path
	 */
	private CloseableIterator<Solution[]> constructCompoundPaths(final Solution[] path) {
		long last = path[path.length - 1].get(mEndVar);
		return CloseableIterator.transform(pathsFrom(last, mMaxLength - path.length), p -> {
			Solution[] compound = new Solution[p.length + path.length];
			System.arraycopy(path, 0, compound, 0, path.length);
			System.arraycopy(p, 0, compound, path.length, p.length);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Compound path: {}, mid point: {}", Arrays.toString(compound), last);
			}
			return compound;
		});
	}

	/**
	 * Construct a new forward iterator for a specific path starting with the specified edge.<br>
	 * 
	 * @param lastEdge the last edge of the direct path to be used as an end of transitive sub path
	 * @return all possible forward paths starting from the specified edge
	 * @throws DrasatorException
	 */
	private Iterator<Solution[]> constructPaths(Solution lastEdge) throws DrasatorException {
		long start = lastEdge.get(mStartVar);
		long end = lastEdge.get(mEndVar);
		LOGGER.trace("Constructing paths for {} -> {}, start node: {}", start, end, mCurrentStart);
		// The edge leaves the search's start, so it forms the whole path by itself.
		if (start == mCurrentStart) {
			// no paths to construct when start vertex is reached
			return Iterators.singletonIterator(new Solution[] { lastEdge });
		}
		// Shortest mode builds paths only along shortest predecessors. Otherwise all paths up to
		// the length limit are built back to the current start.
		return mOnlyShortest ? new ShortestPathsIterator(end, mStartVar, mSearch, lastEdge)
				             : new AllPathsIterator(end, mCurrentStart, mStartVar, mSearch, lastEdge, mMaxLength);
	}
	
    protected Operator translate(PlanNode theNode) {
		Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);
		return mExecutionContext.translate(aPlan);		
	}
	
	@Override
	public String toString() {
		return "PathOp";
	}
}
