package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Expands each input solution into zero or more solutions through getSolutions and emits them
 * lazily, keeping the order of the input solutions.
 */
abstract class AbstractReasoningOperator extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * The subject.
	 */
	protected final Variable mSubject;

	/**
	 * The predicate
	 */
	protected final Variable mPredicate;

	/**
	 * The object
	 */
	protected final Variable mObject;

	/**
	 * The contexts to use
	 */
	protected final long[] mContextsLongs;

	/**
	 * The knowledge base
	 */
	protected final KnowledgeBase mKB;

	/**
	 * The type of term to look for
	 */
	protected final TermType mOpType;

	/**
	 * The context
	 */
	protected final Variable mContext;

	/**
	 * The iterator of solutions.
	 */
	private Iterator<Solution> mSolutionIterator;

	protected AbstractReasoningOperator(final KnowledgeBase theKB, final ExecutionContext theIndex,
										final Variable theSubject, final Variable thePredicate,
										final Variable theObject, final List<Long> theContexts,
										final Operator theArg,
										final TermType theOpType) {
		super(theIndex, theArg);

		mKB = theKB;

		mSubject = theSubject;
		mPredicate = thePredicate;
		mObject = theObject;

		mContextsLongs = Longs.toArray(theContexts);
		mOpType = theOpType;

		// Starts empty so that the first computeNext pulls from the argument.
		mSolutionIterator = Lists.<Solution>newArrayList().iterator();

		// Must follow the assignment of mContextsLongs, which getContext reads.
		mContext = getContext();
	}

	/**
	 * @see ReasoningOperator#getVars()
	 */
	public Collection<Integer> getVars() {
		// "view" of all the variables, only the unbounded ones
		// transformed to indexes
		return Collections2.transform(Collections2.filter(Sets.newHashSet(mSubject, mPredicate, mObject),
									 PlanUtil.<Variable>unboundVariable()),
				PlanUtil.varToIndex());
	}

	/**
	 * @see com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator#computeNext()
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		if (mSolutionIterator.hasNext()) {
			return mSolutionIterator.next();
		}
		else {
			while (getArg().hasNext()) {
				Solution aSolution = getArg().next();

				// Any exception from getSolutions is rethrown as OperatorException.
				try {
					mSolutionIterator = getSolutions(aSolution);
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new OperatorException(e);
				}

				// Looping skips input solutions that expand to nothing.
				if (mSolutionIterator.hasNext()) {
					return mSolutionIterator.next();
				}
			}

			return endOfData();
		}
	}

	/**
	 * Get a solution iterator
	 * @param theSolution
	 * @return
	 * @throws Exception
	 */
	protected abstract Iterator<Solution> getSolutions(Solution theSolution) throws Exception;

	/**
	 * @see AbstractOperator#accept(OperatorVisitor)
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	private Variable getContext() {
		// With no contexts, several contexts or a wildcard id, mContext stays null.
		if (mContextsLongs.length == 1) {
			long aContextIndex = mContextsLongs[0];
			// -1 and -3 are reserved graph ids that do not name a single context
			if (aContextIndex != -1L
					&& aContextIndex != -3L
					&& !ID.isWildcard(aContextIndex)) {
				return Variable.of(getMappings().getValue(aContextIndex), aContextIndex);
			}
		}

		return null;
	}
}
