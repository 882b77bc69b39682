package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A cartesian product of {@code M + 1} inputs of the same type {@code S}, where {@code M} is the length
 * of {@link #mIterations}. The first input is the {@link #mLeftMost left-most} {@link SolutionIterator}.
 * {@link #mSolutions} is an array of length {@code M + 1}, where {@code solutions[0]} is the current
 * {@link Solution} from the leftmost {@link SolutionIterator} and {@code solutions[k], 1 <= k <= M} is the
 * {@link Solution} joined with the {@code k-1}-th {@link SolutionIterator} in the {@link #mIterations} array.
 *
 * Solutions are joined with {@link SolutionJoiner joiners} created by the {@link SolutionFactory} (see
 * {@link #initCartesian(List)}). The {@link #next()} method connects {@link Solution solutions} from
 * {@link #mLeftMost} with solutions in {@link #mIterations} in consequent order until the last
 * {@link SolutionIterator} is reached, and then consumes the resulting match. Exhausted iterations are reset.
 *
 * Closing this iterator closes all of its inputs.
 */
class CartesianSolutionIterator<S extends Solution> implements SolutionIterator<S> {

	/**
	 * The initial {@link SolutionIterator}
	 */
	protected SolutionIterator<? extends S> mLeftMost;

	/**
	 * Other {@link ResetableSolutionIterator} used to build an output stream
	 */
	protected ResetableSolutionIterator<? extends S>[] mIterations;
	/**
	 * mJoiners[k] joins the accumulated solution in mSolutions[k] with the next output of
	 * mIterations[k].
	 */
	private SolutionJoiner<S>[] mJoiners;

	/**
	 * An entity used to create output S-s
	 */
	private final SolutionFactory<S> mFactory;

	protected S[] mSolutions;

	private S mNext = null;

	private boolean mFirst = true;

	/**
	 * Leaves the inputs unset. The subclass must assign mLeftMost and mIterations and call
	 * initCartesian before iterating.
	 */
	CartesianSolutionIterator(SolutionFactory<S> theFactory) {
		mFactory = theFactory;
		Disposables.markCreated(this);
	}

	/**
	 * @param theVarCollections the variables of each input; specifically:
	 * <pre>
	 *    theVarCollections.get(0) = collection of leftmost iterator vars
	 *    theVarCollections.get(1) = collection of first iterator vars
	 *    ...
	 *    theVarCollections.get(k) = collection of {@link #mIterations iterator[k - 1] vars}, where 0 < k < theVarCollections.size()
	 *    ...
	 * </pre>
	 * @param theLeftMost the left-most input
	 * @param theIterations {@link SolutionIterator} array from which to build a cartesian product with {@code theLeftMost}
	 */
	@SafeVarargs
	public CartesianSolutionIterator(SolutionFactory<S> theFactory,
	                                 List<? extends Collection<Integer>> theVarCollections,
	                                 SolutionIterator<? extends S> theLeftMost,
	                                 ResetableSolutionIterator<? extends S>... theIterations) {

		mFactory = theFactory;

		mLeftMost = theLeftMost;
		mIterations = theIterations;

		initCartesian(theVarCollections);
		Disposables.markCreated(this);
	}

	void initCartesian(List<? extends Collection<Integer>> theVarCollections) {
		mSolutions = (S[]) new Solution[mIterations.length + 1];
		mJoiners = new SolutionJoiner[mIterations.length];

		// At creation time, each joiner gets the variables of all inputs to its left. For example,
		// var lists {a}, {b}, {a,c} give joiners over ({a},{b}) and ({a,b},{a,c}).
		Set<Integer> aAccumulated = Sets.newHashSet(theVarCollections.get(0));
		// theVarCollections must hold at least mIterations.length + 1 entries.
		for (int i = 1; i < mIterations.length + 1; i++) {
			mJoiners[i - 1] = mFactory.createSolutionJoiner(aAccumulated, theVarCollections.get(i));
			aAccumulated.addAll(theVarCollections.get(i));
		}

		startCartesian();
	}

	protected void startCartesian() {
		// Makes the next hasNext() start by pulling a fresh left-most solution.
		mFirst = true;
	}

	@Override
	public void close() throws OperatorException {
		Disposables.markReleased(this);
		// AutoCloser closes every registered input even if one of them fails to close.
		try (AutoCloser aCloser = AutoCloser.create()) {
			aCloser.register(mLeftMost);
			for (int i = 0; i < mIterations.length; i++) {
				aCloser.register(mIterations[i]);
				mIterations[i] = null;
				mSolutions[i] = null;
				mJoiners[i] = null;
			}
		}
		catch (Exception e) {
			// OperatorException and unchecked exceptions are rethrown unchanged; any other
			// exception is wrapped.
			Throwables.propagateIfPossible(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	@Override
	public boolean hasNext() {
		// A computed but unconsumed result is kept, so repeated hasNext() calls do not advance the
		// inputs.
		if (mNext != null) {
			return true;
		}

		// The first call starts at the left-most input; later calls resume at the last
		// iteration, so the rightmost input varies fastest. Once exhausted, the held prefix is
		// stale, so later calls start from the left-most again.
		final boolean aFound = computeNextOutputSolution(mFirst ? -1 : mIterations.length - 1);
		mFirst = !aFound;
		return aFound;
	}

	/**
	 * Advances the iterations starting from the given index; index {@code -1} advances the left-most input.
	 *
	 * @return true if an output solution was computed and false if there is no solution
	 * @throws OperatorException
	 */
	private boolean computeNextOutputSolution(int theStartIndex) throws OperatorException {
		// Backtracking: an exhausted iteration is reset and the one to its left advances. The
		// search ends only when the left-most input runs out.
		int i = theStartIndex;
		while (true) {
			if (i == -1) {
				if (!leftNext()) {
					return false;
				}
				i++;
			}
			else if (!joinable(mIterations[i], i + 1)) {
				// reset the iteration and go back to the previous one
				mIterations[i].reset();
				i--;
			}
			else if (i == mIterations.length - 1) {
				// The last slot holds the solution joined across all inputs.
				mNext = mSolutions[mSolutions.length - 1];
				return true;
			}
			else {
				// prepare for the next iteration
				i++;
			}
		}
	}

	private boolean leftNext() throws OperatorException {
		if (mLeftMost.hasNext()) {
			mSolutions[0] = mLeftMost.next();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Pulls from the input until a solution joins with the one at theIndex - 1; a null from the
	 * joiner marks an incompatible pair, which is skipped.
	 */
	private boolean joinable(SolutionIterator<? extends S> theIteration, int theIndex) throws OperatorException {
		S aPreviouslyJoined = mSolutions[theIndex - 1];
		SolutionJoiner<S> aJoiner = mJoiners[theIndex - 1];
		while (theIteration.hasNext()) {
			S aNext = theIteration.next();
			S aJoined = aJoiner.join(aPreviouslyJoined, aNext);
			if (aJoined != null) {
				mSolutions[theIndex] = aJoined;
				return true;
			}
		}
		return false;
	}

	@Override
	public S next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return consumeNext();
	}

	private S consumeNext() {
		S aTmp = mNext;
		// Cleared so that the next hasNext() computes a fresh result.
		mNext = null;
		return aTmp;
	}

	@Override
	public SortType getSortType() {
		// Reported as unsorted regardless of how the inputs are ordered.
		return SortType.UNSORTED;
	}

}
