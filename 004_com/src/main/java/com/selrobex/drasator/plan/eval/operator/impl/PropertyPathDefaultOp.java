/*
 * Evaluates a property path between a start and an end term by running the path expression
 * repeatedly, beginning at the minimum length and extending from each newly reached end node. The
 * outer operator creates one child on the first computeNext and forwards next, reset, skipTo and
 * close to it. The inner PathOp works in stages: a zero-length stage when the current length is 0,
 * then one direct evaluation of the path, then one evaluation per queued pair with the path
 * re-anchored at the node that pair reached. Emitted pairs go into the shared visited set, so each
 * (start, end) pair is returned once and cycles stop expanding.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.AutoCloseables;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p>Operator for that returns all nodes with at least 1 path length (or the minimum path length if greater than 1). If min length=0 this
 * operator also returns itself.</p>
 * 
 */
final class PropertyPathDefaultOp extends AbstractPropertyPathOperator {

	/**
	 * Child operator.
	 */
	private Operator mChildOperator;

	/**
	 * Filter values.
	 */
	private final LongSet mFilteredValues;

	/**
	 * Visited forward pairs
	 */
	private Set<UnaryCount> mVisited = Sets.newHashSet();

	PropertyPathDefaultOp(ExecutionContext theIndex, 
	                      PlanNode thePathExpr, 
	                      long theMinLength, 
	                      QueryTerm thePathStart, 
	                      QueryTerm thePathEnd, 
	                      QueryTerm theContext,
	                      QueryDataset theQueryDataset, 
	                      QueryDataset.Scope thePathScope, 
	                      LongSet theFilteredValues,
	                      PlanVarInfo theInfo) {
		super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theQueryDataset, thePathScope, theInfo);
		mFilteredValues = theFilteredValues;
	}

	@Override
	public void close() throws OperatorException {
		super.close();

		if (mChildOperator != null) {
			mChildOperator.close();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		if (mChildOperator == null) {
			// Only an Empty path with minimum length 0 takes this shortcut, because such a path
			// can match nothing except each resource to itself, so no path evaluation is needed.
			if (getMinLength() == 0L && getPath().getType() == PlanNodeType.Empty) {
				mChildOperator = zeroLengthPath();
			}
			else {
				mChildOperator = new PathOp(mExecutionContext);
			}
		}

		// The child stays in place after it is exhausted, so a reset only has to reset it instead
		// of building a new one.
		if (mChildOperator.hasNext()) {
			Solution aNext = mChildOperator.next();
			return aNext;
		}

		return endOfData();
	}

	protected void performReset() throws OperatorException {
		if (mChildOperator != null) {
			mChildOperator.reset();
		}
	}

	/*
	 * If the ques expression is an empty expression (^empty is unreachable) and there is a zero length, we simply match all resources to...
	 * themselves!
	 */
	private Operator zeroLengthPath() {
		// The outer visited set is passed along, so the zero-length stage and the later path
		// stages share the same duplicate tracking.
		return new ZeroLengthPathOp(mExecutionContext, getMinLength(), getPathStart(), getPathEnd(), getContext(), mCachedActiveGraph.getQueryDataset(), getScope(), mFilteredValues, mRootVarInfo, mVisited);
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {
		// There is no child before the first computeNext, so skipping falls back to the superclass
		// behaviour.
		if (mChildOperator != null) {
			return (Solution)mChildOperator.skipTo(theSoln);
		} else {
			return super.computeSkipTo(theSoln);
		}
	}

	private class PathOp extends AbstractOperator {

		/**
		 * The current level we are processing.
		 */
		private long currLength = 0;
		/**
		 * Node for which we should explore
		 */
		private Queue<UnaryCount> mQueue = Queues.newArrayDeque();

		/**
		 * The current level operator
		 */
		private SolutionIterator<? extends Solution> mOp;


		private PathOp(ExecutionContext theIndex) {
			super(theIndex, SortType.UNSORTED);
			// Starting at the minimum length means a minimum of 0 first emits zero-length results,
			// and a minimum of 1 starts directly with the plain path evaluation.
			currLength = getMinLength();
		}

		@Override
		public Set<Integer> getVars() {
			return getPath().getAllVars();
		}

		@Override
		public void close() throws OperatorException {
			super.close();
			// Releases the visited set shared with the outer operator, then closes whichever stage
			// operator is currently open.
			mVisited = null;
			AutoCloseables.close(mOp);
		}

		protected void performReset() throws OperatorException {
			// Restores the same state the constructor sets up, so the traversal replays from the
			// minimum length with no remembered pairs.
			currLength = getMinLength();
			mQueue.clear();
			mVisited.clear();
			AutoCloseables.close(mOp);
			mOp = null;
		}

		@Override
		protected Solution computeNext() throws OperatorException {


			// Loops until a stage operator has a result, closing each exhausted stage before
			// creating the next; only the EmptyOp case leaves through break.
			while (mOp == null || !mOp.hasNext()) {
				AutoCloseables.close(mOp);
				mOp = null;

				if (currLength == 0) { // for length 0, we return all zero length paths
					mOp = zeroLengthPath();
					currLength++;
					continue;
				}
				else if (currLength == 1) {
					PlanNode aNode = getPath();
					try {
						mOp = new PathResultOperator(createOp(aNode));
					} finally {
						// The length is advanced in finally, so it moves past 1 even when createOp
						// throws.
						currLength++;
					}
					continue;
				}
				else if (mQueue.isEmpty()) { // no more nodes to explore
					// An empty queue means every reached pair has already been expanded, and
					// EmptyOp marks the end of the traversal.
					mOp = new EmptyOp(mExecutionContext);
					break;
				}
				else { // - explore all the "next" nodes

					// Each queued pair holds a start X and an end Count that differ, and expanding
					// it runs the path once more from the node that pair reached.
					UnaryCount aPair = mQueue.poll();

					PlanNode aNode = getPath();

					MappingDictionary aDict = getMappings();
					if (getPathStart().isConstant()) {
						Value aValue = aDict.getValue(aPair.getCount());
						// continue the path from the reached end node in place of the constant start
						aNode = PlanNodeVarReplacer.create()
						        .constant(getPathStart().getValue(), Expressions.constant(aValue, aPair.getCount()))
						        .replace(aNode);
					}
					else if (getPathEnd().isConstant()) {
						Value aValue = aDict.getValue(aPair.getX());
						// continue the path backwards from the reached start node in place of the constant end
						aNode = PlanNodeVarReplacer.create()
						        .constant(getPathEnd().getValue(), Expressions.constant(aValue, aPair.getX()))
						        .replace(aNode);
					}
					else {
						// With both ends variable, the start variable is replaced by the reached
						// node and the original start X is bound back under the start name, so
						// results still report the first start. For example, pair (a, b) evaluates
						// the path from b, and a result ending at c is reported as (a, c).
						Value aValue = aDict.getValue(aPair.getCount());
						aNode = PlanNodeVarReplacer.create()
						        .var(getPathStart().getName(), Expressions.constant(aValue, aPair.getCount()))
						        .replace(aNode);

						aNode = PlanNodes.bind()
						        .bindTo(getPathStart().getName(), Expressions.constant(aDict.getValue(aPair.getX()), aPair.getX()))
						        .arg(aNode)
						        .build();
					}

					mOp = new PathResultOperator(createOp(aNode));
					currLength++;

				}
			}

			// EmptyOp signals that no stage remains, so iteration ends here without asking it for
			// results.
			if (!(mOp instanceof EmptyOp) && mOp.hasNext()) {
				return mOp.next();
			}

			return endOfData();
		}

		@Override
		public void accept(final OperatorVisitor theVisitor) {
		}

		/**
		 * Turns raw path results into start, end and context bindings. It drops any pair already
		 * in the visited set and queues each new pair for further expansion.
		 */
		private class PathResultOperator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

			private final SolutionIterator<?> mOp;

			private PathResultOperator(SolutionIterator<?> theOp) {
				mOp = theOp;
			}

			@Override
			public void close() {
				mOp.close();
			}

			@Override
			protected Solution computeNext() throws OperatorException {

				while (mOp.hasNext()) {


					Solution aSoln = mOp.next();


					// The context comes from the constant's index or from the solution binding,
					// and is -1 when the path has no context term.
					long aContext = (getContext() != null) 
					                  ? (getContext().isConstant() ? getContext().getIndex() : aSoln.get(getContext().getName())) 
					                  : -1L;

					UnaryCount aPair = UnaryCounts.create((getPathStart().isConstant() ? getPathStart().getIndex() 
					                                                                  : aSoln.get(getPathStart().getName()))
					                                , (getPathEnd().isConstant() ? getPathEnd().getIndex() 
					                                                             : aSoln.get(getPathEnd().getName())));

					// Skipping visited pairs is what stops cycles: a pair reached again by another
					// route is neither emitted nor queued again.
					if (mVisited.contains(aPair)) {
						continue;
					}
					
					mVisited.add(aPair);
					
					// A pair that ends where it started is emitted but not queued, since expanding
					// it would only restart from its own start node.
					if (aPair.getX() != aPair.getCount()) {
						mQueue.offer(aPair);
					}
					if (getPathStart().isVariable()) {
						mTemplateSolution.set(getPathStart().getName(), aPair.getX());
					}

					if (getPathEnd().isVariable()) {
						mTemplateSolution.set(getPathEnd().getName(), aPair.getCount());
					}

					if (getContext() != null && getContext().isVariable()) {
						mTemplateSolution.set(getContext().getName(), aContext);
					}

					// The same template solution object is filled and returned for every result,
					// so a caller must read it before asking for the next one.
					return mTemplateSolution;
				}

				return endOfData();
			}

			/**
			 * Results keep whatever sort order the wrapped operator reports.
			 */
			@Override
			public SortType getSortType() {

				return mOp.getSortType();
			}
		}
	}
}
