/*
 * Base for unary operators that turn each solution from their input operator into zero or more
 * solutions, using an iterator that a subclass builds in getSolutions. computeNext returns items
 * from the current iterator until it runs out, then pulls the next input solution and asks for a
 * new iterator, and ends once both are exhausted. The constructor copies the context ids into a
 * primitive array and fixes a context variable when exactly one concrete context is given.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract class AbstractReasoningOperator extends AbstractUnaryOperator implements ReasoningOperator {

	protected final Variable mSubject;

	protected final Variable mPredicate;

	protected final Variable mObject;

	protected final long[] mContextsLongs;

	protected final KnowledgeBase mKB;

	protected final TermType mOpType;

	protected final Variable mContext;

	private Iterator<Solution> mSolutionIterator;

	protected AbstractReasoningOperator(KnowledgeBase theKB,
	                                    ExecutionContext theIndex,
	                                    Variable theSubject,
	                                    Variable thePredicate,
	                                    Variable theObject,
	                                    List<Long> theContexts,
	                                    Operator theArg,
	                                    TermType theOpType) {
		super(theIndex, theArg);

		mKB = theKB;
		mSubject = theSubject;
		mPredicate = thePredicate;
		mObject = theObject;
		mContextsLongs = Longs.toArray(theContexts);
		mOpType = theOpType;

		// Starting with an empty iterator makes the first computeNext call go straight to the
		// input operator.
		mSolutionIterator = Lists.<Solution>newArrayList().iterator();

		// Must run after mContextsLongs is assigned, because getContext reads that array.
		mContext = getContext();
	}

	@Override
	public Collection<Integer> getVars() {
		List<Integer> aVars = Lists.newArrayList();
		addVar(aVars, mSubject);
		addVar(aVars, mPredicate);
		addVar(aVars, mObject);

		return aVars;
	}

	private void addVar(List<Integer> theVars, Variable theVar) {
		if (theVar != null && !theVar.hasValue()) {
			theVars.add(theVar.getName());
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mSolutionIterator.hasNext()) {
			return mSolutionIterator.next();
		}
		else if (getArg().hasNext()) {
			try {
				// Any exception from a subclass is printed and then rethrown wrapped in an
				// OperatorException.
				mSolutionIterator = getSolutions(getArg().next());
			} catch (Exception e) {
				e.printStackTrace();
				throw new OperatorException(e);
			}

			// Recursing lets an input solution that yields an empty iterator fall through to the
			// next input; each such input adds one level of recursion.
			return computeNext();
		}

		return endOfData();
	}

	protected abstract Iterator<Solution> getSolutions(Solution theSol) throws Exception;

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Yields null unless there is exactly one context id. For example, [5] gives a variable bound
	 * to the mapped value of id 5, while [], [5, 7], [-1], [-3] or a wildcard id give null.
	 */
	private Variable getContext() {
		if (mContextsLongs.length == 1) {

			long aContextIndex = mContextsLongs[0];

			// -1 and -3 are reserved context ids that do not map to a concrete named graph
			if (aContextIndex != -1L
				&& aContextIndex != -3L
				&& !ID.isWildcard(aContextIndex))  {

				return Variable.of(getMappings().getValue(aContextIndex), aContextIndex);
			}
		}
		return null;
	}
}
