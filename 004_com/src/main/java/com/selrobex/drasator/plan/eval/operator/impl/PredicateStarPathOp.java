package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.ConstantAppendingLongIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.selrobex.drasator.query.paths.ContextAwarePredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicateStarChainIteratorImpl;

/**
 * <p>
 * Evaluate a {@code *} property path node. When neither endpoint is bound, the operator starts with all nodes and moves along the path from each node to the
 * next, exploring all edges and returning solutions to the caller along the way. When one endpoint is bound, that constant is added as a start node.
 * </p>
 */
public class PredicateStarPathOp extends AbstractSimplePathOp {

	/**
	 * Set passed to the all-nodes operator. It is used only when neither end is bound.
	 */
	private final LongSet mFilteredStartNodes;

	/**
	 * Create the operator passing the {@code theIndex} and {@code thePath} to the super constructor.
	 */
	public PredicateStarPathOp(final ExecutionContext theIndex, final IndexScan thePath, final LongSet theFilteredStarNodes) {
		super(theIndex, thePath, 0);
		mFilteredStartNodes = theFilteredStarNodes;
	}

	/**
	 * Visitors never see this operator, because accept does nothing.
	 */
	@Override
	public void accept(final OperatorVisitor theVisitor) {
		//TODO add support for an OperatorVisitor
	}

	@Override
	protected void init() {
		final ContextAwarePathStartIteratorProvider aStartNodeIterator;
		// Neither end is bound, so every node can be a zero-length match to itself. Start nodes
		// come from all nodes, not just from nodes with an edge of this predicate as in the plus
		// operator.
		if (!mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
			// Neither is bound, so we need to iterate over all possible nodes
			if (mPath.getSortType().isCompatible(mPath.getSubject().getName())) {
				mStartAttrIndex = mPath.getSubject().getName();
				mEndAttrIndex = mPath.getObject().getName();
			} else if (mPath.getSortType().isCompatible(mPath.getObject().getName())) {
				mStartAttrIndex = mPath.getObject().getName();
				mEndAttrIndex = mPath.getSubject().getName();
			} else {
				throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
			}

			// This uses mStartAttrIndex, so the start side must be chosen above before this call.
			aStartNodeIterator = createAllNodesPathStartIteratorProvider();
		} else if (mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
			// The subject is bound, so we're iterating over all nodes that are reachable from the subject
			mStartAttrIndex = -1;
			mEndAttrIndex = mPath.getObject().getName();

			// The bound subject is fed in as a start node along with the scan's nodes. This way it
			// is reported even when it has no outgoing edge.
			aStartNodeIterator = new ConstantStartIteratorProvider(new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath), mPath.getSubject().getIndex());
		} else if (!mPath.getSubject().isConstant() && mPath.getObject().isConstant()) {
			// we need to switch the start/end positions since this will start at the object end
			mStartAttrIndex = -1;
			mEndAttrIndex = mPath.getSubject().getName();

			// Same as the subject case, but the walk starts from the bound object.
			aStartNodeIterator = new ConstantStartIteratorProvider(new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath), mPath.getObject().getIndex());
		} else {
			// can't handle this right now
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		mReachableNodeIterator = new ContextAwarePredicatePlusChainIteratorImpl(new PredicateStarChainIteratorImpl<Long>(aStartNodeIterator));
	}

	private ContextAwarePathStartIteratorProvider createAllNodesPathStartIteratorProvider() {
		// The anonymous subclass only supplies an empty accept. It is fed the filtered start nodes
		// and a singleton of the current solution.
		final Operator aAllNodesOp = new AbstractTopOp(getExecutionContext(), Expressions.variable(mStartAttrIndex), mPath.getContext(), mPath.getNamedGraphs(), new SingletonOp(mMutableSolution), mFilteredStartNodes) {
			@Override
			public void accept(final OperatorVisitor theVisitor) {
			}
		};
		// The context attribute is -1 when the path has no context. The last argument is true only
		// when the walk starts at the subject.
		return new OpBasedPathStartIteratorProvider<>(getExecutionContext(), mPredicate.getIndex(), aAllNodesOp, mStartAttrIndex, mPath.getNamedGraphs(), mPath.getContext() != null ? mPath.getContext()
		                                                                                                                                                                              .getName()
		                                                                                                                                                                         : -1, mStartAttrIndex == mPath.getSubject().getName());
	}

	/**
	 *       {@inheritDoc}
	 */
	@Override
	public String toString() {
		return String.format("PropertyPath(%d --%s*--> %d)", mStartAttrIndex, mPredicate.getValue().toString(), mEndAttrIndex);
	}

	/**
	 * Iteration goes through the constant-appending iterator; everything else delegates to the
	 * wrapped provider.
	 */
	private static class ConstantStartIteratorProvider implements ContextAwarePathStartIteratorProvider {

		private final ContextAwarePathStartIteratorProvider mProvider;

		private LongIterator mStartIterator;

		private final long mConstantStart;

		ConstantStartIteratorProvider(ContextAwarePathStartIteratorProvider theProvider, long theConstantStart) {
			mProvider = theProvider;
			mConstantStart = theConstantStart;
			mStartIterator = new ConstantAppendingLongIterator(theProvider, theConstantStart);
		}

		@Override
		public void reset() {
			mProvider.reset();
			mStartIterator = new ConstantAppendingLongIterator(mProvider, mConstantStart);
		}

		@Override
		public long peek() {
			return mProvider.peek();
		}

		@Override
		public long skipTo(long theTarget) throws OperatorException {
			// Only the constant can be skipped to. Any other target gives NO_NEXT_ELEMENT, and the
			// iteration position is not moved.
			return mConstantStart == theTarget ? theTarget : AbstractLongIterator.NO_NEXT_ELEMENT;
		}

		@Override
		public boolean hasNext() throws OperatorException {
			return mStartIterator.hasNext();
		}

		@Override
		public long next() throws OperatorException {
			return mStartIterator.next();
		}

		@Override
		public LongIterator getIteratorOverAdjacentNodes(long theStart) {
			// Adjacent nodes always come from the wrapped provider, including for the constant
			// start.
			return mProvider.getIteratorOverAdjacentNodes(theStart);
		}

		@Override
		public void close() throws OperatorException {
			mProvider.close();
		}

		@Override
		public long getCurrentContext() {
			return mProvider.getCurrentContext();
		}
	}
}
