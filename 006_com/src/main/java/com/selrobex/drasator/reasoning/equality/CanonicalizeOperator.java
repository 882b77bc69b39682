package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.UpdatablePriorityQueue;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Set;

/**
 * Rewrites each variable bound by the argument to its canonical value from the equality index. For
 * sorted input, a queue restores the order on the single sort key.
 */
final class CanonicalizeOperator extends AbstractUnaryOperator implements ReasoningOperator {

	private final EqualityIndexConnection mEqualityIndex;

	private final SolutionFactory<?> mSolutionFactory;
	
	private final UpdatablePriorityQueue<Solution> mQueue;
	private final int[] mVars;

	private final int mSortVar;
	private final boolean mSorted;
	
	private final SolutionComparator mSolutionComparator;
	
	private final Solution mMaxSolution;
	/**
	 * One instance is reused for every canonicalized solution, so a returned solution is only
	 * valid until the next call.
	 */
	private Solution mCanonicalSolution;
	/**
	 * The next input solution not yet canonicalized. It is null before the first sorted call and
	 * mMaxSolution once the input is exhausted.
	 */
	private Solution mQueueLimit; 
	
	/**
	 * Replaces the values of the argument's variables, but the ignored ones, by their canonical (owl:sameAs) values,
	 * read from an equality index connection of the reasoner.
	 */
	CanonicalizeOperator(final ExecutionContext theContext, final Operator theArg, final Set<Integer> theIgnoreVars) {
		super(theContext, theArg, theArg.getSortType());

		mEqualityIndex = theContext.getConnection().as(ReasonerConnection.class).get().openEqualityIndexConnection();
		final Set<Integer> aVars = Sets.difference(ImmutableSet.copyOf(theArg.getVars()), theIgnoreVars);
		mVars = Ints.toArray(aVars);
		mSolutionFactory = theContext.getSolutionFactory().variables(ImmutableSet.copyOf(theArg.getVars()));
		
		mSortVar = getSortType().getSingleSortKey();
		mSorted = getSortType().isSorted();
		
		mSolutionComparator = new SolutionComparator(mSortVar);
		mQueue = new UpdatablePriorityQueue<Solution>(mSolutionComparator);

		mCanonicalSolution = mSolutionFactory.newSolution();
		mMaxSolution = mSolutionFactory.newSolution();
		if (mSorted) {
			// Sentinel that sorts at or after every real solution on the sort variable.
			mMaxSolution.set(mSortVar, Long.MAX_VALUE);
		}
	}

	@Override
	public SolutionComparator comparator() {
		return mSolutionComparator;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		final Operator aArg = getArg();

		if (!mSorted) {
			if (aArg.hasNext()) {
				return canonicalize(aArg.next());
			}
			return endOfData();
		}

        // The canonicalization can alter the sort.  We maintain a queue and,
        // as each solution is read, we insert it.  The location of the queue head
        // then indicates whether we collect the head or read another solution.
        if (mQueueLimit == null) {
        	mQueueLimit = getNext(aArg);
        }
        // The queue head is emitted only once it sorts strictly before the next unread input
        // solution.
        while (mQueue.isEmpty() || mSolutionComparator.compare(mQueue.peek(), mQueueLimit) >= 0) {
        	// read to the end; the head should become the limit
            if (mQueueLimit == mMaxSolution) {
            	return endOfData();
            }
            final Solution aSolution = canonicalize(mQueueLimit);
            mQueueLimit = getNext(aArg);
            // If no insertion is required, return the new solution "as is"
            if (mQueue.isEmpty()
            		&& mSolutionComparator.compare(aSolution, mQueueLimit) < 0) {
                return aSolution;
            }
            // Copied because mCanonicalSolution is overwritten by the next canonicalize call.
            mQueue.add(aSolution.copy());
        }
		// return the head of the queue
		return mQueue.remove();
	}

	private Solution getNext(final Operator theOp) throws OperatorException {
		// Exhaustion is signalled by the sentinel, which computeNext checks by identity.
		return  theOp.hasNext() ? theOp.next() : mMaxSolution;
	}
	
	/**
	 * Only the argument's bound variables are written. An IndexException is rethrown as an
	 * OperatorException.
	 */
	private Solution canonicalize(final Solution theInput) throws OperatorException {
		try {
			Solutions.copy(mCanonicalSolution, theInput);
			for (final int aVar : mVars) {
				final long aCurrentValue = theInput.get(aVar);
				final long aCanonicalValue = mEqualityIndex.getCanonical(aCurrentValue);
				mCanonicalSolution.set(aVar, aCanonicalValue);
			}
		}
		catch (IndexException e) {
			throw new OperatorException(e);
		}
		return mCanonicalSolution;
	}

	@Override
	public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		return super.computeSkipTo(theSoln);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// the argument reads again from its start: the queue and the next unread solution are those of the last read
		mQueue.clear();
		mQueueLimit = null;
	}

	@Override
	public Set<Integer> getVars() {
		return ImmutableSet.copyOf(getArg().getVars());
	}

	@Override
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	@Override
	public void close() {
		mEqualityIndex.close();
		super.close();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public String toString() {
		return "Canonicalize" + getVars();
	}

}
